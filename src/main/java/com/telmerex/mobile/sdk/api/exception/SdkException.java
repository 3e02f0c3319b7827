/*
 * Checked exception wrapping an SdkStatus; the status is appended to the message and kept for
 * getStatus.
 */
package com.telmerex.mobile.sdk.api.exception;

import com.telmerex.mobile.sdk.api.types.SdkStatus;

public class SdkException extends Exception {
    private SdkStatus mStatus;

    public SdkException(SdkStatus status) {
        super("Acme Mobile Sdk Exception: " + status);

        mStatus = status;
    }

    public SdkStatus getStatus() {
        return mStatus;
    }
}
