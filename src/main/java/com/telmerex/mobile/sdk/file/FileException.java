/*
 * Carries an SdkStatus2 that describes a file failure; getStatus returns the status passed to the
 * constructor.
 */
package com.telmerex.mobile.sdk.file;

import com.telmerex.mobile.sdk.model2.SdkException2;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

public class FileException extends SdkException2 {
    public FileException(SdkStatus2 status) {
        super(status);
    }

    @Override
    public SdkStatus2 getStatus() {
        return super.getStatus();
    }
}
