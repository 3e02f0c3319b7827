package com.telmerex.mobile.sdk.card;

import com.telmerex.mobile.sdk.model2.SdkException2;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

/** Exception class for card communication errors. */
public class CardException
        extends SdkException2
{
    /**
     * Exception with the given status code.
     *
     * @param status SDK Status Code, see {@link SdkStatus2}
     */
    public CardException(SdkStatus2 status) {
        // Both constructors only forward to the base class, so this type adds no state; it lets a
        // catch clause single out card errors.
        super(status);
    }

    /**
     * Exception with the given status code and cause.
     *
     * @param status        SDK Status Code, see {@link SdkStatus2}
     * @param innerThrowable wrapped original exception
     */
    public CardException(SdkStatus2 status, Throwable innerThrowable) {
        super(status, innerThrowable);
    }

}
