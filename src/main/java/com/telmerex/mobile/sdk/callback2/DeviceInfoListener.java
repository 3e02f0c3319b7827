/*
 * Callback through which a warning is reported as an SdkStatus2 value.
 */
package com.telmerex.mobile.sdk.callback2;

import com.telmerex.mobile.sdk.model2.SdkStatus2;

public interface DeviceInfoListener {

    void notifyWarning(SdkStatus2 status);
}
