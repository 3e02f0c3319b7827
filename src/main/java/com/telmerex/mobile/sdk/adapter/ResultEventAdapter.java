/*
 * Passes each DeviceInfoListener warning status straight to SdkCore.notifyWarning. The adapter
 * holds only the core reference it was built with.
 */
package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core.SdkCore;
import com.telmerex.mobile.sdk.callback2.DeviceInfoListener;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

public class ResultEventAdapter implements DeviceInfoListener {

    private final SdkCore session;

    public ResultEventAdapter(SdkCore sessionClass) {
        this.session = sessionClass;
    }

    @Override
    public void notifyWarning(SdkStatus2 sdkStatus2) {
        session.notifyWarning(sdkStatus2);
    }
}
