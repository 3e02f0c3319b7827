/*
 * Checked exception raised when manager initialization fails, keeping both a message and the
 * underlying cause.
 */
package com.telmerex.mobile.sdk.file2;

public class FileManagerInitException extends Exception {
	public FileManagerInitException(String message, Throwable cause) {
		super(message,cause);
	}

	
}
