package com.assaabloy.mobilekeys.api.secureelement;

/** The secure element answered something unusable. */
public class SecureElementException extends RuntimeException {
    public SecureElementException(String message) {
        super(message);
    }
}
