/*
 * Checked exception the AES helpers throw for the failures they report, carrying a message, a
 * cause or both.
 */
package com.telmerex.mobile.sdk.crypto2;

public final class CryptoException extends Exception {

    public CryptoException(String msg) {
        super(msg);
    }

    public CryptoException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
