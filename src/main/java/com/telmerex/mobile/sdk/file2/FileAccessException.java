/*
 * Checked FileException subtype built from either a message or a wrapped cause.
 */
package com.telmerex.mobile.sdk.file2;

public class FileAccessException extends FileException{

	public FileAccessException(String message) {
		super(message);
	}
	public FileAccessException(Throwable cause){
		super(cause);
	}

}
