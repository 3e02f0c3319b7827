package com.telmerex.mobile.sdk.database;

import com.telmerex.mobile.sdk.record.BaseStorageException;

public class StorageException extends BaseStorageException {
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
