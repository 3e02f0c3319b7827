/*
 * Checked exception for HCE wrapper failures, built from a message or a cause.
 */
package com.telmerex.mobile.sdk.hcewrapper;

public class HceException extends Exception {
    public HceException(String message) {
        super(message);
    }

    public HceException(Throwable throwable) {
        super(throwable);
    }
}
