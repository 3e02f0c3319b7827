/*
 * Describes one guest booking: names, confirmation number, stay dates, room details, status text
 * and several links. Most accessors only store and return, but the date getters derive their
 * output. They cut the stored timestamp at its first T and pass the date part to DateUtils to
 * re-pattern it. The setters setArrival and setDeparture fill ArrivalDate and DepartureDate, so
 * the bean property names differ from the field names.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;
import com.seltetor.utils.DateUtils;

public class Reservation extends BaseVO {
	private static final long serialVersionUID = 1L;
	private String FirstName;
	private String LastName;
	private String ConfirmationNumber;
	private String ArrivalDate;
	private String DepartureDate;
	private String DetailsLink;
	private String BookServicesLink;
	private String ExpressCheckInLink;
	private String ReservationStatus;
	private String RoomNumber;
	private String RoomTypeDesc;

	/**
	 * Joins first and last name with one space. Java string concatenation turns a null part into
	 * the text null.
	 */
	public String getGuestName() {
		return FirstName+" "+LastName;
	}

	public void setGuestName(String guestName) {
		this.FirstName = guestName;
	}

	public String getConfirmationNumber() {
		return ConfirmationNumber;
	}

	public void setConfirmationNumber(String confirmationNumber) {
		this.ConfirmationNumber = confirmationNumber;
	}

	// Drops the time part and reformats the date as yyyy/MM/dd
	public String getArrival() {
		// If there is no T, indexOf returns -1 and substring(0, -1) throws
		// StringIndexOutOfBoundsException; a null ArrivalDate throws NullPointerException here.
		// For a value shaped yyyy-MM-ddTHH:mm:ss the cut keeps yyyy-MM-dd, which matches the input
		// pattern passed on.
		String dateConverted = ArrivalDate.substring(0,ArrivalDate.indexOf("T"));
		return DateUtils.getDateString(dateConverted, "yyyy-MM-dd", "yyyy/MM/dd");
	}
	
	/**
	 * Makes the same cut as getArrival(), but uses the caller's output pattern. Passing
	 * yyyy/MM/dd, for example, gives the same result as the no-argument form.
	 */
	public String getArrival(String pattern) {
		String dateConverted = ArrivalDate.substring(0,ArrivalDate.indexOf("T"));
		return DateUtils.getDateString(dateConverted, "yyyy-MM-dd", pattern);
	}

	public void setArrival(String arrival) {
		this.ArrivalDate = arrival;
	}
	
	/**
	 * Mirrors getArrival() for DepartureDate, with the same exceptions when the value is null or
	 * has no T.
	 */
	public String getDeparture() {
		String dateConverted = DepartureDate.substring(0,DepartureDate.indexOf("T"));
		return DateUtils.getDateString(dateConverted, "yyyy-MM-dd", "yyyy/MM/dd");
	}
	
	public String getDeparture(String pattern) {
		String dateConverted = DepartureDate.substring(0,DepartureDate.indexOf("T"));
		return DateUtils.getDateString(dateConverted, "yyyy-MM-dd", pattern);
	}

	public void setDeparture(String departure) {
		this.DepartureDate = departure;
	}

	public String getDetailsLink() {
		return DetailsLink;
	}

	public void setDetailsLink(String detailsLink) {
		this.DetailsLink = detailsLink;
	}

	public String getFirstName() {
		return FirstName;
	}

	public void setFirstName(String firstName) {
		this.FirstName = firstName;
	}

	public String getLastName() {
		return LastName;
	}

	public void setLastName(String lastName) {
		this.LastName = lastName;
	}

	public String getBookServicesLink() {
		return BookServicesLink;
	}

	public void setBookServicesLink(String bookServicesLink) {
		this.BookServicesLink = bookServicesLink;
	}

	public String getExpressCheckInLink() {
		return ExpressCheckInLink;
	}

	public void setExpressCheckInLink(String expressCheckInLink) {
		this.ExpressCheckInLink = expressCheckInLink;
	}

	public String getReservationStatus() {
		return ReservationStatus;
	}

	public void setReservationStatus(String reservationStatus) {
		this.ReservationStatus = reservationStatus;
	}

	public String getRoomNumber() {
		return RoomNumber;
	}

	public void setRoomNumber(String roomNumber) {
		this.RoomNumber = roomNumber;
	}

	public String getRoomTypeDesc() {
		return RoomTypeDesc;
	}

	public void setRoomTypeDesc(String roomTypeDesc) {
		this.RoomTypeDesc = roomTypeDesc;
	}

	/**
	 * The ReservationStatus field is a String, not this enum. Inside the class the same name means
	 * the field in expressions and the enum where a type is expected, and nothing here converts
	 * between them.
	 */
	public enum ReservationStatus {
		Reservation, Cancelled, NoShow, WaitingList, InHouse, CheckOut
	};
}
