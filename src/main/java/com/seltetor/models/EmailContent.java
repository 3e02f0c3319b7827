/*
 * Pairs a content name with a java.util.Date; both the constructor and the setters store the Date
 * reference itself, so later changes to that Date object show through.
 */
package com.seltetor.models;

import java.util.Date;

public class EmailContent {
	
	private String ContentName;
	private Date ContentDate;
	
	public EmailContent(){}
	
	public EmailContent(String contentName, Date contentDate){
		this.ContentName = contentName;
		this.ContentDate = contentDate;
	}

	public String getContentName() {
		return ContentName;
	}

	public void setContentName(String contentName) {
		this.ContentName = contentName;
	}

	public Date getContentDate() {
		return ContentDate;
	}

	public void setContentDate(Date contentDate) {
		this.ContentDate = contentDate;
	}
	
}
