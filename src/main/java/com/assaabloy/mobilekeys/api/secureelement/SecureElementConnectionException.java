package com.assaabloy.mobilekeys.api.secureelement;

/** The connection to the secure element failed. */
public class SecureElementConnectionException extends RuntimeException {
    public SecureElementConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
