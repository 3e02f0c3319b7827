package com.seltetor.models.DigitalKeys;

import com.seltetor.models.ReservationDetail;
import com.seltetor.sdk.BaseVO;

//Digital Key Confirm Access Code Response
public class DigitalKeyConfirmAccessCodeResponse extends BaseVO {

    /**
     * Until set, IsValidCode is false and Message and Reservation are null, so a fresh instance
     * reads as an invalid code with no reservation.
     */
    private boolean IsValidCode;
    private String Message;
    private ReservationDetail Reservation;

    // Default Constructor
    public DigitalKeyConfirmAccessCodeResponse() { }

    // Get Is Valid Code
    public boolean getIsValidCode() {
        return IsValidCode;
    }

    // Set Is Valid Code
    public void setIsValidCode(boolean value) {
        IsValidCode = value;
    }

    // Get Message
    public String getMessage() { return Message; }

    // Set Message
    public void setMessage(String value) {
        Message = value;
    }

    // Get Reservation
    public ReservationDetail getReservation() { return Reservation; }

    // Set Reservation
    public void setReservation(ReservationDetail reservation) {
        Reservation = reservation;
    }
}
