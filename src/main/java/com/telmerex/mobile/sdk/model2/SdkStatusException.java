/*
 * Concrete exception that carries an SdkStatus2, optionally with a cause, through SdkException2.
 */
package com.telmerex.mobile.sdk.model2;

public final class SdkStatusException extends SdkException2 {
    public SdkStatusException(SdkStatus2 status) {
        super(status);
    }

    public SdkStatusException(SdkStatus2 status, Throwable cause) {
        super(status, cause);
    }
}
