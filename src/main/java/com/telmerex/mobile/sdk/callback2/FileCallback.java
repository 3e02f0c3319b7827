package com.telmerex.mobile.sdk.callback2;

import com.telmerex.mobile.sdk.model2.SdkStatus2;

public interface FileCallback {

    void notifyFailure(SdkStatus2 status);
    void notifyEvent(SdkStatus2 status);
}
