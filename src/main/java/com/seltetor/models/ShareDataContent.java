/*
 * Holds the subject and body text for one share type, as looked up through ShareData.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * ShareDataContent
 * 
 */
public class ShareDataContent extends BaseVO {

	private static final long serialVersionUID = 1L;

	/**
	 * Subject
	 */
	private String Subject;

	/**
	 * Body
	 */
	private String Body;

	public String getSubject() {
		return Subject;
	}

	public void setSubject(String subject) {
		Subject = subject;
	}

	public String getBody() {
		return Body;
	}

	public void setBody(String body) {
		Body = body;
	}

}
