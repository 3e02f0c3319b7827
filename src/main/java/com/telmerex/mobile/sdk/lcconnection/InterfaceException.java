package com.telmerex.mobile.sdk.lcconnection;

import com.telmerex.mobile.sdk.config.ErrorCode;

/**
 * An Exception type for interface errors.
 */
public class InterfaceException extends Exception {
	/**
	 * Code and detail are kept separately so callers can rebuild an exception with the same
	 * values.
	 */
	private ErrorCode errorCode;
	private String detail;

	/**
	 * Constructs an exception.
	 * @param errorCode the error code
	 * @param detail the details
	 */
	public InterfaceException( final ErrorCode errorCode, final String detail ) {

		super( detail );

		this.errorCode = errorCode;
		this.detail = detail;
	}

	/**
	 * Constructs an exception.
	 * @param errorCode the error code
	 */
	public InterfaceException( final ErrorCode errorCode ) {

		// The code-only form uses an empty message and empty detail, so getDetail does not return
		// null.
		super( "" );

		this.errorCode = errorCode;
		detail = "";
	}

	/**
	 * Gets the details
	 * @return a string with the exception details
	 */
	public String getDetail() {

		return detail;
	}

	/**
	 * Gets the error code
	 * @return the error code
	 */
	public ErrorCode getErrorCode() {

		return errorCode;
	}
}
