package com.assaabloy.seos.access;

/** A Seos session could not be opened or a selection failed. */
public class SessionException extends Exception {
    public SessionException(String message) {
        super(message);
    }

    public SessionException(String message, Throwable cause) {
        super(message, cause);
    }
}
