package com.telmerex.mobile.sdk.records;

import com.telmerex.mobile.sdk.model2.SdkException2;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

/**
 * Exception that carries an SDK status
 */
public class RecordException extends SdkException2 {

    /**
     * Carries an SdkStatus2 that callers read through getStatus. The two-argument form also keeps
     * the cause.
     */
    public RecordException(SdkStatus2 status) {
        super(status);
    }

    /**
     * Get the specific status when an exception occurs
     * @return              the specific error status
     */
    @Override
    public SdkStatus2 getStatus() {
        return super.getStatus();
    }

    public RecordException(SdkStatus2 status, Throwable cause) {
        super(status, cause);
    }
}
