/*
 * Outcome of a call: a success flag that reads false until set, and a message string that stays
 * null until set.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class CallResult extends BaseVO{
	
	private static final long serialVersionUID = 1L;
	
	private boolean Success;
	private String  Message;
	
	public boolean isSuccess() {
		return Success;
	}
	public void setSuccess(
			boolean success) {
		Success = success;
	}
	public String getMessage() {
		return Message;
	}
	public void setMessage(String message) {
		Message = message;
	}
}
