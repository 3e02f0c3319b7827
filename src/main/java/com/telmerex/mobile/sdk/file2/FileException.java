/*
 * Checked base exception for file operations, carrying either a message or a wrapped cause.
 */
package com.telmerex.mobile.sdk.file2;

public class FileException extends Exception{

	public FileException(String message) {
		super(message);
	}
	public FileException(Throwable cause){
		super(cause);
	}
	
}
