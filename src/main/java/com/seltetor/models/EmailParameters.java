/*
 * Groups the values for one email: recipient and return addresses, email type, confirmation
 * number, first and last name, a DataToSend string and a list of EmailContent items. It does not
 * extend BaseVO, performs no checks, and every field starts as null.
 */
package com.seltetor.models;

import java.util.List;

public class EmailParameters {
	
	private String ReturnEmailAddress;
	private String EmailAddress;
	private String EmailType;
	private String ConfirmationNumber;
	private String FirstName;
	private String LastName;
	private String DataToSend;
	
	private List<EmailContent> EmailContents;
	
	public String getDataToSend() {
		return DataToSend;
	}
	public void setDataToSend(String dataToSend) {
		DataToSend = dataToSend;
	}
	public String getReturnEmailAddress() {
		return ReturnEmailAddress;
	}
	public void setReturnEmailAddress(String returnEmailAddress) {
		ReturnEmailAddress = returnEmailAddress;
	}
	public String getEmailAddress() {
		return EmailAddress;
	}
	public void setEmailAddress(String emailAddress) {
		EmailAddress = emailAddress;
	}
	public String getEmailType() {
		return EmailType;
	}
	public void setEmailType(String emailType) {
		EmailType = emailType;
	}
	public String getConfirmationNumber() {
		return ConfirmationNumber;
	}
	public void setConfirmationNumber(String confirmationNumber) {
		ConfirmationNumber = confirmationNumber;
	}
	public String getFirstName() {
		return FirstName;
	}
	public void setFirstName(String firstName) {
		FirstName = firstName;
	}
	public String getLastName() {
		return LastName;
	}
	public void setLastName(String lastName) {
		LastName = lastName;
	}
	public List<EmailContent> getEmailContents() {
		return EmailContents;
	}
	/**
	 * The list is kept by reference, so items the caller adds or removes afterwards are seen
	 * through getEmailContents.
	 */
	public void setEmailContents(List<EmailContent> emailContents) {
		EmailContents = emailContents;
	}

}
