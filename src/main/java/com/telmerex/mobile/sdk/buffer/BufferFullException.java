/*
 * Exception carrying an SdkStatus2, thrown by MessageBuffer both when its message limit is reached
 * and when a store call fails.
 */
package com.telmerex.mobile.sdk.buffer;

import com.telmerex.mobile.sdk.model2.SdkException2;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

public class BufferFullException extends SdkException2 {

    public BufferFullException(SdkStatus2 status) {
        super(status);
    }

    @Override
    public SdkStatus2 getStatus() {
        return super.getStatus();
    }
}
