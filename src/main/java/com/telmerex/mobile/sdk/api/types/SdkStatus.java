package com.telmerex.mobile.sdk.api.types;

/**
 * getError gives the top-level SdkError; getReason gives the finer SdkErrorReason detail.
 */
public interface SdkStatus {

    /**
     * Get whether status is success or not.
     *
     * @return True if success, false if not.
     */
    boolean isSuccess();

    /**
     * Get SDK error.
     *
     * @return SdkError
     */
    SdkError getError();

    /**
     * Get SDK error reason.
     *
     * @return SdkErrorReason containing error reason.
     */
    SdkErrorReason getReason();
}
