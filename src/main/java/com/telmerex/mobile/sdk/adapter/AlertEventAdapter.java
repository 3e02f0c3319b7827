/*
 * Routes errors reported through the NeonSyncListener interface to SdkCore.reportError. The status
 * is passed through unchanged, and the adapter adds no state or checks.
 */
package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core.SdkCore;
import com.telmerex.mobile.sdk.callback2.NeonSyncListener;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

public class AlertEventAdapter implements NeonSyncListener {

    private final SdkCore session;

    public AlertEventAdapter(SdkCore session) {
        this.session = session;
    }

    @Override
    public void reportError(SdkStatus2 sdkStatus2) {
        session.reportError(sdkStatus2);
    }
}
