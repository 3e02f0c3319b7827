package com.assaabloy.seos.access.util;

/** A cryptogram carried another counter than the expected one. */
public class InvalidCounterException extends SeosException {
    public InvalidCounterException(short counter) {
        super("Invalid counter: " + counter);
    }
}
