/*
 * Relays both FileCallback events to SdkCore without change: onInfoEvent goes to notifyInfoEvent
 * and onInfo goes to notifyInfo. The two paths stay separate, and the adapter holds no state.
 */
package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core.SdkCore;
import com.telmerex.mobile.sdk.callback2.FileCallback;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

public class EventAdapter2 implements FileCallback {
    private final SdkCore session;

    public EventAdapter2(SdkCore session) {
        this.session = session;
    }

    @Override
    public void onInfoEvent(SdkStatus2 sdkStatus) {
        session.notifyInfoEvent(sdkStatus);
    }

    @Override
    public void onInfo(SdkStatus2 sdkStatus) {
        session.notifyInfo(sdkStatus);
    }
}
