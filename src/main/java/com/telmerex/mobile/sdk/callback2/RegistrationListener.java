package com.telmerex.mobile.sdk.callback2;

import com.telmerex.mobile.sdk.model2.SdkStatusException;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

public interface RegistrationListener {

    void notifyEvent(SdkStatus2 status);
    void notifyFailure(SdkStatus2 status);
    void notifyEventDetail(SdkStatus2 status, String grpId);
    void notifyFailureDetail(SdkStatus2 sdkStatus2, String detail) throws SdkStatusException;
    void notifyEventFlag(SdkStatus2 sdkStatus2, boolean flag);
    void setEnabled(boolean enabled);
    void close() throws SdkStatusException;
}
