/*
 * Maps SDK result conditions to integer codes and back; the HTTP failures share the 30 range.
 */
package com.telmerex.mobile.sdk.model;

public enum ResultCode {
    OK(0),
    GENERAL_ERROR(1),
    INVALID_BACKEND_PARAMETERS(10),
    UNKNOWN_OPERATION(20),
    INVALID_RESPONSE(21),
    HTTP_NETWORK_PROBLEM(30),
    HTTP_TIMEOUT(31),
    HTTP_SSL_PROBLEM(32),

    HTTP_SSL_PINNING(33);

    private int code;

    ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Reverse lookup from an integer code. Code 1 and any unlisted value, e.g. 99, both return
     * GENERAL_ERROR, so the result is never null.
     */
    public static ResultCode fromCode(int code) {
        switch (code) {
            case 0:
                return OK;
            case 10:
                return INVALID_BACKEND_PARAMETERS;
            case 20:
                return UNKNOWN_OPERATION;
            case 21:
                return INVALID_RESPONSE;
            case 30:
                return HTTP_NETWORK_PROBLEM;
            case 31:
                return HTTP_TIMEOUT;
            case 32:
                return HTTP_SSL_PROBLEM;
            case 33:
                return HTTP_SSL_PINNING;
            case 1:
            default:
                return GENERAL_ERROR;
        }
    }
}
