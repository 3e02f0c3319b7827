/*
 * Reports whether a token is valid and whether it is expired, along with a message for the user.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * TokenStatus
 * 
 */
public class TokenStatus extends BaseVO{

	private static final long serialVersionUID = 1L;

	/**
	 * TokenIsValid
	 */
	private boolean TokenIsValid;

	/**
	 * TokenIsExpired
	 */
	private boolean TokenIsExpired;

	/**
	 * UserMessage
	 */
	private String UserMessage;

	/**
	 * The accessor names repeat the field names, which gives isTokenIsValid and isTokenIsExpired.
	 */
	public boolean isTokenIsValid() {
		return TokenIsValid;
	}

	public void setTokenIsValid(boolean tokenIsValid) {
		TokenIsValid = tokenIsValid;
	}

	public boolean isTokenIsExpired() {
		return TokenIsExpired;
	}

	public void setTokenIsExpired(boolean tokenIsExpired) {
		TokenIsExpired = tokenIsExpired;
	}

	public String getUserMessage() {
		return UserMessage;
	}

	public void setUserMessage(String userMessage) {
		UserMessage = userMessage;
	}

}
