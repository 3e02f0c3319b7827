package com.assaabloy.mobilekeys.api;

/** A transport that carries APDUs to and from a reader failed. */
public class SeosResourceException extends Exception {
    public SeosResourceException(String message) {
        super(message);
    }

    public SeosResourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
