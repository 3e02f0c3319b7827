/*
 * Checked exception wrapping an SdkStatus2 for transport operations; getStatus only delegates to
 * SdkException2 without change.
 */
package com.telmerex.mobile.sdk.transport;

import com.telmerex.mobile.sdk.model2.SdkException2;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

public class TransportException extends SdkException2 {

    public TransportException(final SdkStatus2 status) {
        super(status);
    }

    @Override
    public SdkStatus2 getStatus( ) {
        return super.getStatus();
    }
}
