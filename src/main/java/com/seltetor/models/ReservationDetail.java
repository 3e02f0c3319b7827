/*
 * Holds one reservation's guest, stay, pricing, link, label and digital-key values as plain fields
 * with getter/setter pairs, plus a nested name/value type for user-defined fields. Almost every
 * accessor stores or returns its field unchanged. The exceptions are the arrival and departure
 * getters: they cut the stored timestamp at its first "T" and reformat the date part through
 * DateUtils, using a pattern that getDateFormat reads from the SingleAppConfig singleton. Those
 * two getters therefore depend on the app configuration at the moment of the call. Nothing here
 * validates or copies values passed to setters.
 */
package com.seltetor.models;

import com.seltetor.config.SingleAppConfig;
import com.seltetor.models.DigitalKeys.DigitalKeyStatus;
import com.seltetor.sdk.BaseVO;
import com.seltetor.utils.DateUtils;

import java.util.List;

/**
 * The ReservationDetail is a VO object for reservation detail for
 * Guest Express webservice.
 *
 */
public class ReservationDetail extends BaseVO {

	// Constants
	private static final long 			serialVersionUID						= 1L;

	// Variables
	private String                      RoomNumber;
	private String                      DoorLockNumber;
	private String 						BookServicesLink;
	private String                      RoomTypeDesc;
	private String                      ReservationStatus;
	private String 						FirstName;
	private String 						LastName;
	private String 						Email;
	private String 						Phone;
	private String 						ConfirmationNumber;
	/**
	 * Raw value exactly as set. getArrival expects a "T" separating date from time, with the part
	 * before it in yyyy-MM-dd form, and has no fallback when either is missing.
	 */
	private String 						ArrivalDate;
	private String 						DepartureDate;
	/**
	 * Stored independently of the arrival and departure values; nothing here derives it from them
	 * or checks it against them.
	 */
	private int 						NumberOfNights;
	private String 						Accommodations;
	/**
	 * Amounts are held as text, so this class does no arithmetic or rounding on them; callers that
	 * compare or add them must parse them first.
	 */
	private String 						TotalPrice;
	private String 						DepositPaid;
	private String 						BalanceDue;
	private String 						ExpressCheckInLink;
	private String 						ModifyReservationLink;
	private String 						CancelReservationLink;
	/**
	 * Exposed through getCheckOutLink/setCheckOutLink, whose names drop the "Express" prefix, so
	 * searching for the field name will not find its accessors.
	 */
	private String 						ExpressCheckOutLink;
	private String 						DetailsLink;
	private TracNCareLinks 				TracNcareLinks;
	private String 						VirtualTourLink;
	private String 						VirtualTourButtonLabel;
	/**
	 * Stored by reference and null until set; getUserDefinedFields returns this same list, so
	 * changes made through it show up in this object.
	 */
	private List<UserDefinedField> 		UserDefinedFields;
	private String                      RoomKeyCode;
	private boolean                		SuppressRate;
	/**
	 * The field shares its name with the imported DigitalKeyStatus type. In declarations the type
	 * position still resolves to the type. In an expression inside this class, Java picks the
	 * field, so reaching the type's static members here needs the qualified name
	 * DigitalKeys.DigitalKeyStatus.
	 */
	private DigitalKeyStatus			DigitalKeyStatus;
	private int 		                RoomId;
	private boolean 		            RestrictLogin;
	private String 						BookServicesButtonLabel;
	private String 						ModifyReservationScript;
	private String 						CancelReservationScript;
	private String 						ChangeReservationButtonLabel;
	private String                      CancelPopUpText;
	/**
	 * Guest counts default to 0 until set, and no total is kept, so a party size has to be summed
	 * from Adults, Children and Others.
	 */
	private int                         Adults;
	private int                         Children;
	private int                         Others;
	private String                      BalanceDueHeading;
	private String                      DepositPaidHeading;
	private String                      OtherGuestsHeading;
	private boolean                     DigitalKeyLiveCall;
	private boolean                     ShowFolioCharges;
	/**
	 * Kept as an encoded string; no decoding happens in this class.
	 */
	private String 						Base64CheckoutFolio;
	private String 						BookingNotFoundMessage;
	private AccommodationUnit			Unit;
	/**
	 * Separate from RoomNumber, and neither getter falls back to the other, so a caller that wants
	 * one value to show must pick between them and handle null itself.
	 */
	private String						DisplayedRoomNumber;
	private boolean						ManuallyTypedCredentials;
	private boolean						CheckInCameraPermission;

	public String getRoomNumber() {
		return RoomNumber;
	}

	public void setRoomNumber(String roomNumber) {
		this.RoomNumber = roomNumber;
	}

	public String getDoorLockNumber() {
		return DoorLockNumber;
	}

	public void setDoorLockNumber(String doorLockNumber) {
		this.DoorLockNumber = doorLockNumber;
	}

	public String getRoomTypeDesc() {
		return RoomTypeDesc;
	}

	public void setRoomTypeDesc(String roomTypeDesc) {
		this.RoomTypeDesc = roomTypeDesc;
	}

	public String getReservationStatus() {
		return ReservationStatus;
	}

	public void setReservationStatus(String reservationStatus) {
		this.ReservationStatus = reservationStatus;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public String getPhone() {
		return Phone;
	}

	public void setPhone(String phone) {
		Phone = phone;
	}

	public String getConfirmationNumber() {
		return ConfirmationNumber;
	}

	public void setConfirmationNumber(String confirmationNumber) {
		ConfirmationNumber = confirmationNumber;
	}

	/**
	 * Returns the arrival date reformatted, not the stored value: the text before the first "T" is
	 * parsed as yyyy-MM-dd and rendered with getDateFormat(). A null ArrivalDate raises
	 * NullPointerException. A value without "T" makes indexOf return -1, so substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getArrival() {
		// Keep only the date part before the time separator
		String date = ArrivalDate.substring(0, ArrivalDate.indexOf("T"));
		// The input pattern is fixed at yyyy-MM-dd whatever the config says; only the output
		// pattern varies.
		return DateUtils.getDateString(date, "yyyy-MM-dd", getDateFormat());
	}

	/**
	 * Stores the raw value as given, so it is not the inverse of getArrival: passing a getArrival
	 * result back in leaves no "T", and the next getArrival call throws.
	 */
	public void setArrival(String arrival) {
		this.ArrivalDate = arrival;
	}

	/**
	 * Same cut-and-reformat as getArrival, applied to DepartureDate, with the same need for a
	 * non-null value that contains "T".
	 */
	public String getDeparture() {
		// Keep only the date part before the time separator
		String date = DepartureDate.substring(0, DepartureDate.indexOf("T"));
		return DateUtils.getDateString(date, "yyyy-MM-dd", getDateFormat());
	}

	// Date format from the app config, unless empty or "YYYY-mm-dd" (default MM/dd/yy)
	private String getDateFormat() {
		// The config value is read from the singleton on each call, so a changed setting applies
		// to the next getArrival or getDeparture. The check is an exact, case-sensitive match, so
		// only that literal spelling falls back; for example "yyyy-MM-dd" passes and is used as
		// configured.
		if(SingleAppConfig.getInstance().getDateFormat() != null
				&& SingleAppConfig.getInstance().getDateFormat().length() > 0
				&& !SingleAppConfig.getInstance().getDateFormat().equals("YYYY-mm-dd"))
			return SingleAppConfig.getInstance().getDateFormat();

		return "MM/dd/yy";
	}

	/**
	 * Like setArrival, stores the raw value that getDeparture later splits at "T".
	 */
	public void setDeparture(String departure) {
		this.DepartureDate = departure;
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

	public int getNumberOfNights() {
		return NumberOfNights;
	}

	public void setNumberOfNights(int numberOfNights) {
		this.NumberOfNights = numberOfNights;
	}

	public String getAccommodations() {
		return Accommodations;
	}

	public void setAccommodations(String accommodations) {
		this.Accommodations = accommodations;
	}

	public String getTotalPrice() {
		return TotalPrice;
	}

	public void setTotalPrice(String totalPrice) {
		this.TotalPrice = totalPrice;
	}

	public String getDepositPaid() {
		return DepositPaid;
	}

	public void setDepositPaid(String depositPaid) {
		this.DepositPaid = depositPaid;
	}

	public String getBalanceDue() {
		return BalanceDue;
	}

	public void setBalanceDue(String balanceDue) {
		this.BalanceDue = balanceDue;
	}

	public String getExpressCheckInLink() {
		return ExpressCheckInLink;
	}

	public void setExpressCheckInLink(String expressCheckInLink) {
		this.ExpressCheckInLink = expressCheckInLink;
	}

	public String getModifyReservationLink() {
		return ModifyReservationLink;
	}

	public void setModifyReservationLink(String modifyReservationLink) {
		this.ModifyReservationLink = modifyReservationLink;
	}

	public String getCancelReservationLink() {
		return CancelReservationLink;
	}

	public void setCancelReservationLink(String cancelReservationLink) {
		this.CancelReservationLink = cancelReservationLink;
	}

	public String getCheckOutLink() {
		return ExpressCheckOutLink;
	}

	public void setCheckOutLink(String checkOutLink) {
		this.ExpressCheckOutLink = checkOutLink;
	}

	public String getDetailsLink() {
		return DetailsLink;
	}

	public void setDetailsLink(String detailsLink) {
		this.DetailsLink = detailsLink;
	}

	public String getBookServicesLink() {
		return BookServicesLink;
	}

	public void setBookServicesLink(String bookServicesLink) {
		this.BookServicesLink = bookServicesLink;
	}

	public TracNCareLinks getTracNcareLinks() {
		return TracNcareLinks;
	}

	public void setTracNcareLinks(TracNCareLinks tracNcareLinks) {
		this.TracNcareLinks = tracNcareLinks;
	}

	public String getVirtualTourLink() {
		return VirtualTourLink;
	}

	public void setVirtualTourLink(String virtualTourLink) {
		this.VirtualTourLink = virtualTourLink;
	}

	public String getVirtualTourButtonLabel() {
		return VirtualTourButtonLabel;
	}

	public void setVirtualTourButtonLabel(String virtualTourButtonLabel) {
		this.VirtualTourButtonLabel = virtualTourButtonLabel;
	}

	public List<UserDefinedField> getUserDefinedFields() {
		return UserDefinedFields;
	}

	public void setUserDefinedFields(List<UserDefinedField> userDefinedFields) {
		this.UserDefinedFields = userDefinedFields;
	}

	public String getRoomKeyCode() {
		return RoomKeyCode;
	}

	public void setRoomKeyCode(String RoomKeyCode) {
		this.RoomKeyCode = RoomKeyCode;
	}

	public boolean getSuppressRate() {
		return SuppressRate;
	}

	public void setSuppressRate(boolean SuppressRate) {
		this.SuppressRate = SuppressRate;
	}

	public DigitalKeyStatus getDigitalKeyStatus() {
		return DigitalKeyStatus;
	}

	public void setDigitalKeyStatus(DigitalKeyStatus DigitalKeyStatus) {
		this.DigitalKeyStatus = DigitalKeyStatus;
	}

	public int getRoomId() {
		return RoomId;
	}

	public void setRoomId(int RoomId){
		this.RoomId = RoomId;
	}

	public boolean getRestrictLogin(){
		return RestrictLogin;
	}

	public void setRestrictLogin(boolean RestrictLogin){
		this.RestrictLogin = RestrictLogin;
	}

	public String getBookServicesButtonLabel() {
		return BookServicesButtonLabel;
	}

	public void setBookServicesButtonLabel(String BookServicesButtonLabel) {
		this.BookServicesButtonLabel = BookServicesButtonLabel;
	}

	public String getChangeReservationButtonLabel() {
		return ChangeReservationButtonLabel;
	}

	public void setChangeReservationButtonLabel(String ChangeReservationButtonLabel) {
		this.ChangeReservationButtonLabel = ChangeReservationButtonLabel;
	}

	/**
	 * Pop up message shown on the Cancel Reservation action button
	 */
	public String getCancelPopUpText() {
		return CancelPopUpText;
	}

	public void setCancelPopUpText(String cancelPopUpText) {
		CancelPopUpText = cancelPopUpText;
	}

	public int getAdults() {
		return Adults;
	}

	public void setAdults(int adults) {
		Adults = adults;
	}

	public int getChildren() {
		return Children;
	}

	public void setChildren(int children) {
		Children = children;
	}

	public int getOthers() {
		return Others;
	}

	public void setOthers(int others) {
		Others = others;
	}

	public String getBalanceDueHeading() {
		return BalanceDueHeading;
	}

	public void setBalanceDueHeading(String balanceDueHeading) {
		this.BalanceDueHeading = balanceDueHeading;
	}

	public String getDepositPaidHeading() {
		return DepositPaidHeading;
	}

	public void setDepositPaidHeading(String depositPaidHeading) {
		this.DepositPaidHeading = depositPaidHeading;
	}

	public String getOtherGuestsHeading() {
		return OtherGuestsHeading;
	}

	public void setOtherGuestsHeading(String otherGuestsHeading) {
		this.OtherGuestsHeading = otherGuestsHeading;
	}

	public String getModifyReservationScript() {
		return ModifyReservationScript;
	}

	/**
	 * Stored as text only; this class never runs or inspects the script.
	 */
	public void setModifyReservationScript(String Script) {
		this.ModifyReservationScript = Script;
	}

	public String getCancelReservationScript() {
		return CancelReservationScript;
	}

	public void setCancelReservationScript(String Script) {
		this.CancelReservationScript = Script;
	}

	public boolean getDigitalKeyLiveCall() {
		return DigitalKeyLiveCall;
	}

	public void setDigitalKeyLiveCall(boolean DigitalKeyLiveCall) {
		this.DigitalKeyLiveCall = DigitalKeyLiveCall;
	}

	public boolean getShowFolioCharges() {
		return ShowFolioCharges;
	}

	public void setShowFolioCharges(boolean Show) {
		ShowFolioCharges = Show;
	}

	public String getBase64CheckoutFolio() {
		return Base64CheckoutFolio;
	}

	public void setBase64CheckoutFolio(String base64CheckoutFolio) {
		this.Base64CheckoutFolio = base64CheckoutFolio;
	}

	public String getBookingNotFoundMessage() {
		return BookingNotFoundMessage;
	}

	public void setBookingNotFoundMessage(String BookingNotFoundMessage) {
		this.BookingNotFoundMessage = BookingNotFoundMessage;
	}

	public AccommodationUnit getUnit() {
		return Unit;
	}

	public void setUnit(AccommodationUnit unit) {
		this.Unit = unit;
	}

	public String getDisplayedRoomNumber() {
		return DisplayedRoomNumber;
	}

	public void setDisplayedRoomNumber(String displayedRoomNumber) {
		this.DisplayedRoomNumber = displayedRoomNumber;
	}

	public boolean getManuallyTypedCredentials() {
		return ManuallyTypedCredentials;
	}

	public void setManuallyTypedCredentials(boolean manuallyTypedCredentials) {
		this.ManuallyTypedCredentials = manuallyTypedCredentials;
	}

	public boolean getCheckInCameraPermission() {
		return CheckInCameraPermission;
	}

	public void setCheckInCameraPermission(boolean checkInCameraPermission) {
		this.CheckInCameraPermission = checkInCameraPermission;
	}

	/**
	 * The UserDefinedField is a VO object for a user defined field
	 * (name and value) of a reservation.
	 *
	 */
	public class UserDefinedField extends BaseVO{
		/**
		 * UserDefinedField is a non-static inner class, so each instance is tied to an enclosing
		 * ReservationDetail. Outside code must create it as detail.new UserDefinedField(), and any
		 * reflective construction must supply that outer instance, because the constructor takes
		 * it as a hidden first argument.
		 */
		private String FieldName;
		private String FieldValue;

		public String getFieldName() {
			return FieldName;
		}
		public void setFieldName(String fieldName) {
			this.FieldName = fieldName;
		}
		public String getFieldValue() {
			return FieldValue;
		}
		public void setFieldValue(String fieldValue) {
			this.FieldValue = fieldValue;
		}

	}

}
