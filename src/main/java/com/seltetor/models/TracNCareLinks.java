/*
 * Holds three text values, named GuestService, GuestRemark and GuestCorrective, each with a plain
 * getter and setter.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

/**
 * TracNCareLinks
 * 
 */
public class TracNCareLinks extends BaseVO {

	/**
	 * GuestService
	 */
	private String GuestService;
	
	/**
	 * GuestRemark
	 */
	private String GuestRemark;
	
	/**
	 * GuestCorrective
	 */
	private String GuestCorrective;

	/**
	 * The accessors are listed in the reverse of the field order, but each one only reads or
	 * writes its own field.
	 */
	public String getGuestCorrective() {
		return GuestCorrective;
	}

	public void setGuestCorrective(String guestCorrective) {
		GuestCorrective = guestCorrective;
	}

	public String getGuestRemark() {
		return GuestRemark;
	}

	public void setGuestRemark(String guestRemark) {
		GuestRemark = guestRemark;
	}

	public String getGuestService() {
		return GuestService;
	}

	public void setGuestService(String guestService) {
		GuestService = guestService;
	}

}
