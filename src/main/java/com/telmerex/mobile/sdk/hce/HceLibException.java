/*
 * Checked exception raised by HceLibrary, with or without a wrapped HceException as its cause.
 */
package com.telmerex.mobile.sdk.hce;

public class HceLibException extends Exception {

    public HceLibException(String msg) {
        super(msg);
    }

    public HceLibException(String msg, Throwable ex) {
        super(msg, ex);
    }

    public HceLibException(Throwable ex) {
        super(ex);
    }
}
