/*
 * Checked exception raised by the crypto code, built from a message, a cause, or both.
 */
package com.telmerex.mobile.sdk.crypto3;

@SuppressWarnings("serial")
public final class CryptoException extends Exception {

	public CryptoException(final String message) {
		super(message);
	}

	public CryptoException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public CryptoException(final Throwable cause) {
		super(cause);
	}

}
