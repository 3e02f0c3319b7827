/*
 * Relays every LcMessageListener reader event to SdkCore.notifyReaderEvent unchanged, keeping only
 * the session reference given at construction.
 */
package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core.SdkCore;
import com.telmerex.mobile.sdk.callback2.LcMessageListener;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

public class StateEventAdapter implements LcMessageListener {

    private final SdkCore session;

    public StateEventAdapter(SdkCore session) {
        this.session = session;
    }

    @Override
    public void onReaderEvent(SdkStatus2 sdkStatus) {
        session.notifyReaderEvent(sdkStatus);
    }
}
