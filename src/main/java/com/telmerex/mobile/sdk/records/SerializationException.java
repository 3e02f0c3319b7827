/*
 * Exception Codec throws when a conversion fails; it carries an SDK status that getStatus reads
 * from the parent.
 */
package com.telmerex.mobile.sdk.records;

import com.telmerex.mobile.sdk.model2.SdkException2;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

public class SerializationException extends SdkException2 {

    public SerializationException(SdkStatus2 status) {
        super(status);
    }

    @Override
    public SdkStatus2 getStatus() {
        return super.getStatus();
    }
}
