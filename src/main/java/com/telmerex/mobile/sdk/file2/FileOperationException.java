/*
 * FileException subtype whose only constructor wraps a cause.
 */
package com.telmerex.mobile.sdk.file2;

public class FileOperationException extends FileException{

	public FileOperationException(Throwable cause) {
		super(cause);
	}

}
