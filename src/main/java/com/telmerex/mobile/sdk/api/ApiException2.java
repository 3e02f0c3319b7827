package com.telmerex.mobile.sdk.api;

import com.telmerex.mobile.sdk.model2.SdkException2;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

/**
 * This exception will be thrown when the lib encounters errors during API usage.
 */

public final class ApiException2 extends SdkException2
{
    /**
     * Carries an SdkStatus2; the request handlers read it back through getStatus to pick the
     * status they report.
     */
    public ApiException2(SdkStatus2 status)
    {
        super(status);
    }

    /**
     * Keeps the original throwable as the cause alongside the status.
     */
    public ApiException2(SdkStatus2 status, Throwable ex)
    {
        super(status, ex);
    }

}
