/*
 * Checked exception raised by TlvStream for bad input, carrying either a message or a wrapped
 * cause.
 */
package com.telmerex.mobile.sdk.manager;

public class TlvException extends Exception {

    public TlvException(String message) {
        super(message);
    }

    public TlvException(Throwable t) {
        super(t);
    }
}
