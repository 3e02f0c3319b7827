/*
 * Stores the URLs tied to one property, such as room booking, express check-in, reservation
 * changes and cancellation, golf booking, registration, footer branding and website. Every value
 * is an unchecked string, so an empty or malformed link passes through unchanged.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class PropertyLinks extends BaseVO{
	private static final long serialVersionUID = 1L;
	private String RoomEngine;
	private String RoomExpressCheckIn;
	private String RoomModifyReservation;
	private String RoomCancelReservation;
	private String GolfEngine;
	/**
	 * RegistrationUrl is stored apart from the DisplayRegistration flag in PropertyConfigData, and
	 * nothing here links the two. A link may exist while the flag is false, or the reverse.
	 */
	private String RegistrationUrl;
	private String FooterBranding;
	private String Website;

	public String getRoomEngine() {
		return RoomEngine;
	}
	public void setRoomEngine(String roomEngine) {
		RoomEngine = roomEngine;
	}
	public String getRoomExpressCheckIn() {
		return RoomExpressCheckIn;
	}
	public void setRoomExpressCheckIn(String roomExpressCheckIn) {
		RoomExpressCheckIn = roomExpressCheckIn;
	}
	public String getRoomModifyReservation() {
		return RoomModifyReservation;
	}
	public void setRoomModifyReservation(String roomModifyReservation) {
		RoomModifyReservation = roomModifyReservation;
	}
	public String getRoomCancelReservation() {
		return RoomCancelReservation;
	}
	public void setRoomCancelReservation(String roomCancelReservation) {
		RoomCancelReservation = roomCancelReservation;
	}
	public String getGolfEngine() {
		return GolfEngine;
	}
	public void setGolfEngine(String golfEngine) {
		GolfEngine = golfEngine;
	}
	public String getRegistrationUrl() {
		return RegistrationUrl;
	}
	public void setRegistrationUrl(String registrationUrl) {
		RegistrationUrl = registrationUrl;
	}
	public String getFooterBranding() {
		return FooterBranding;
	}
	public void setFooterBranding(String footerBranding) {
		FooterBranding = footerBranding;
	}
	public String getWebsite() {
		return Website;
	}
	public void setWebsite(String website) {
		Website = website;
	}
}
