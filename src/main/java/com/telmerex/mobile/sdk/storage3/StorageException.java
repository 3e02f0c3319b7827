/*
 * Checked exception that DatabaseManager throws, built from a message, a cause, or both.
 */
package com.telmerex.mobile.sdk.storage3;

/**
 * Generic storage failure
 */
public class StorageException extends Exception {

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public StorageException(Throwable cause) {
        super(cause);
    }

}
