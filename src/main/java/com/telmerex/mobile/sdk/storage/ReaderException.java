/*
 * Storage-side exception extending RecordException. It takes an SDK status and, optionally, a
 * cause, and returns that status through the parent's getStatus.
 */
package com.telmerex.mobile.sdk.storage;

import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.records.RecordException;

public class ReaderException extends RecordException {

    public ReaderException(SdkStatus2 status) {
        super(status);
    }

    @Override
    public SdkStatus2 getStatus() {
        return super.getStatus();
    }

    public ReaderException(SdkStatus2 status, Throwable cause) {
        super(status, cause);
    }
}
