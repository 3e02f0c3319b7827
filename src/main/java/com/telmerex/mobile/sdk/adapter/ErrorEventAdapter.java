/*
 * Forwards the LastOperationListener callback to SdkCore: each onLastOperation status goes
 * unchanged to notifyListenersDone, with no filtering or state of its own.
 */
package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core.SdkCore;
import com.telmerex.mobile.sdk.callback2.LastOperationListener;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

public class ErrorEventAdapter implements LastOperationListener {

    private final SdkCore session;

    public ErrorEventAdapter(SdkCore session) {
        this.session = session;
    }

    @Override
    public void onLastOperation(SdkStatus2 sdkStatus) {
        session.notifyListenersDone(sdkStatus);
    }
}
