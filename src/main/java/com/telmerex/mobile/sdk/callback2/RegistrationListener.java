/*
 * Callback for registration that takes SdkStatus2 events, backend events and failures, and holds
 * an ongoing flag; reportErrorMessage and checkNotOngoing may throw SdkStatusException.
 */
package com.telmerex.mobile.sdk.callback2;

import com.telmerex.mobile.sdk.model2.SdkStatusException;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

public interface RegistrationListener {

    void notifyEvent(SdkStatus2 status);
    void notifyBackendEvent(SdkStatus2 status);
    void reportFailure(SdkStatus2 status, String grpId);
    void reportErrorMessage(SdkStatus2 sdkStatus2, String detail) throws SdkStatusException;
    void logFailure(SdkStatus2 sdkStatus2, boolean flag);
    void setOngoing(boolean enabled);
    void checkNotOngoing() throws SdkStatusException;
}
