package com.telmerex.mobile.sdk.model2;

public abstract class SdkException2 extends Exception {
    private SdkStatus2 status;

    /**
     * Without a cause the exception message stays null.
     */
    public SdkException2(SdkStatus2 status) {
        this.status = status;
    }

    public SdkStatus2 getStatus() {
        return this.status;
    }

    /** The Constructor creating an SdkException object, which wraps another Throwable e.
     * The Throwable e is used as embedded exception.
     *
     * @param status Status object to describe the error.
     * @param cause Embedded exception to return as cause.
     */
    public SdkException2(SdkStatus2 status, Throwable cause) {
        // super(cause) makes the message cause.toString().
        super(cause);
        this.status = status;
    }
}
