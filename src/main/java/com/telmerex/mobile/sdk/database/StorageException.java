/*
 * Checked exception raised by the record store for every storage failure, carrying a message, a
 * wrapped cause, or both.
 */
package com.telmerex.mobile.sdk.database;



public class StorageException extends Exception {
    public StorageException(String detailMessage) {
        super(detailMessage);
    }

    public StorageException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public StorageException(Throwable throwable) {
        super(throwable);
    }
}
