package com.seltetor.models.DigitalKeys;

import com.seltetor.sdk.BaseVO;

//Digital Key Reservation
public class DigitalKeyReservation extends BaseVO {

    /**
     * Fixed id: if this class goes through Java serialization, adding fields keeps older copies
     * readable. Change it only to reject those copies.
     */
    private static final long serialVersionUID = 1L;

    private String DeviceToken;
    private String ConfirmationNumber;
    private String LastName;
    private String Room;
    /**
     * RoomId is an int that starts at 0 and Room is a separate string; neither is derived from the
     * other.
     */
    private int RoomId;
    private String ValidationCode;
    /**
     * HasValidated, IsAdmin and ReservationHasValidKey start false until set.
     */
    private boolean HasValidated;
    private boolean IsAdmin;
    private String KeyReference;
    /**
     * ValidationType and ValidationPermission are free strings; no set of allowed values is
     * checked here.
     */
    private String ValidationType;
    private String ValidationPermission;
    /**
     * Named Email and Phone here but EmailAddress and PhoneNumber in
     * DigitalKeySendAccessCodeRequest, so values are copied between the two by hand.
     */
    private String Email;
    private String Phone;
    private boolean ReservationHasValidKey;

    // Default Constructor
    public DigitalKeyReservation() { }

    // Get Device Token
    public String getDeviceToken() { return DeviceToken; }

    // Set Device Token
    public void setDeviceToken(String value) {
        DeviceToken = value;
    }

    // Get Confirmation Number
    public String getConfirmationNumber() { return ConfirmationNumber; }

    // Set Confirmation Number
    public void setConfirmationNumber(String value) {
        ConfirmationNumber = value;
    }

    // Get Last Name
    public String getLastName() { return LastName; }

    // Set Last Name
    public void setLastName(String value) {
        LastName = value;
    }

    // Get Room
    public String getRoom() { return Room; }

    // Set Room
    public void setRoom(String value) {
        Room = value;
    }

    // Get Room Id
    public int getRoomId() { return RoomId; }

    // Set Room Id
    public void setRoomId(int value) {
        RoomId = value;
    }

    // Get Validation Code
    public String getValidationCode() { return ValidationCode; }

    // Set Validation Code
    public void setValidationCode(String value) {
        ValidationCode = value;
    }

    // Get Has Validated bool
    public boolean getHasValidated() { return HasValidated; }

    // Set Has Validated bool
    public void setHasValidated(boolean value) {
        HasValidated = value;
    }

    // Get Is Admin bool
    public boolean getIsAdmin() { return IsAdmin; }

    // Set Is Admin bool
    public void setIsAdmin(boolean value) {
        IsAdmin = value;
    }

    // Get Key Reference
    public String getKeyReference() { return KeyReference; }

    // Set Key Reference
    public void setKeyReference(String value) {
        KeyReference = value;
    }

    // Get Validation Type
    public String getValidationType() { return ValidationType; }

    // Set Validation Type
    public void setValidationType(String value) {
        ValidationType = value;
    }

    // Get Validation Permission
    public String getValidationPermission() { return ValidationPermission; }

    // Set Validation Permission
    public void setValidationPermission(String value) {
        ValidationPermission = value;
    }

    // Get Email
    public String getEmail() { return Email; }

    // Set Email
    public void setEmail(String value) {
        Email = value;
    }

    // Get Phone
    public String getPhone() { return Phone; }

    // Set Phone
    public void setPhone(String value) {
        Phone = value;
    }

    // Get Reservation Has Valid Key bool
    public boolean getReservationHasValidKey() { return ReservationHasValidKey; }

    // Set Reservation Has Valid Key bool
    public void setReservationHasValidKey(boolean value) {
        ReservationHasValidKey = value;
    }
}
