/*
 * Exception carrying an SdkStatus2 for device info failures; the getStatus override only delegates
 * to the superclass and changes no behavior.
 */
package com.telmerex.mobile.sdk.device;

import com.telmerex.mobile.sdk.model2.SdkException2;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

public class DeviceInfoException extends SdkException2 {
    public DeviceInfoException(SdkStatus2 status) {
        super(status);
    }

    @Override
    public SdkStatus2 getStatus() {
        return super.getStatus();
    }
}
