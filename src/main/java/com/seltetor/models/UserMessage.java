/*
 * Wraps a single message string to be shown to the user.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * UserMessage.java
 * 
 */
public class UserMessage extends BaseVO {

	private static final long serialVersionUID = 1L;

	/**
	 * UserMessage
	 */
	private String UserMessage;

	public String getUserMessage() {
		return UserMessage;
	}

	public void setUserMessage(String userMessage) {
		UserMessage = userMessage;
	}

}
