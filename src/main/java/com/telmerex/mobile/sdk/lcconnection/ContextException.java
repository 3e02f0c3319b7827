/*
 * Checked exception that carries an ErrorCode with its message; connection contexts raise it when
 * a queue or the tag buffer overflows.
 */
package com.telmerex.mobile.sdk.lcconnection;

import com.telmerex.mobile.sdk.config.ErrorCode;

/**
 * exception raised by a connection context
 */
public class ContextException extends Exception {

    private ErrorCode code ;
    public ContextException(ErrorCode code, String description) {
        super(description);
        this.code = code ;
    }

    public ErrorCode getCode() { return this.code ; }
}
