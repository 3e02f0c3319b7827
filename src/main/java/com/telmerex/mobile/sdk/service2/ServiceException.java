package com.telmerex.mobile.sdk.service2;

import com.telmerex.mobile.sdk.model2.SdkException2;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

/**
 * This exception can be thrown when calls to a service will fail.
 */
public class ServiceException extends SdkException2
{
    /**
     * Same constructors as ApiException2, but this class is not final.
     */
    public ServiceException(SdkStatus2 status)
    {
        super(status);
    }

    public ServiceException(SdkStatus2 status, Throwable ex)
    {
        super(status, ex);
    }
}
