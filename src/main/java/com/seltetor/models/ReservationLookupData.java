/*
 * Carries the values used to identify a guest's reservation and room: confirmation number, guest
 * name and contact details, room identifiers, digital-key settings and stay dates. Every member is
 * a plain getter/setter pair over a private field, with no parsing, validation or defaults beyond
 * Java's own: null for strings, 0 for ints, false for booleans.
 */
package com.seltetor.models;

import com.seltetor.sdk.BaseVO;

public class ReservationLookupData extends BaseVO {

    private String ConfirmationNumber;
    private String FirstName;
    private String LastName;
    private String Email;
    private String Phone;
    /**
     * Defaults to 0 when never set, so this field alone cannot tell an unset id from an id of 0.
     */
    private int RoomId;
    private String RoomNumber;
    private String DoorLockNumber;
    private boolean IsDigitalKeyAdmin;
    /**
     * Held as a raw int and passed through unchanged; this class defines no names or checks for
     * its values.
     */
    private int DigitalKeyValidationType;
    private boolean DigitalKeyLiveCall;
    private String KeyReference;
    private String KeyReferenceData;
    /**
     * Unlike ReservationDetail, the stay dates here are returned exactly as stored, with no
     * splitting at "T" or reformatting.
     */
    private String DepartureDate;
    private String ArrivalDate;
    /**
     * Kept apart from RoomNumber and DoorLockNumber; no getter here falls back from one to
     * another.
     */
    private String DisplayedRoomNumber;

    public String getConfirmationNumber ()
    {
        return ConfirmationNumber;
    }

    public void setConfirmationNumber (String ConfirmationNumber)
    {
        this.ConfirmationNumber = ConfirmationNumber;
    }

    public String getFirstName ()
    {
        return FirstName;
    }

    public void setFirstName (String FirstName)
    {
        this.FirstName = FirstName;
    }

    public String getLastName ()
    {
        return LastName;
    }

    public void setLastName (String LastName)
    {
        this.LastName = LastName;
    }

    public String getEmail ()
    {
        return Email;
    }

    public void setEmail (String Email)
    {
        this.Email = Email;
    }

    public String getPhone ()
    {
        return Phone;
    }

    public void setPhone (String Phone)
    {
        this.Phone = Phone;
    }

    public int getRoomId ()
    {
        return RoomId;
    }

    public void setRoomId (int RoomId)
    {
        this.RoomId = RoomId;
    }

    public String getRoomNumber() {
        return RoomNumber;
    }

    public void setRoomNumber(String roomNumber) {
        this.RoomNumber = roomNumber;
    }

    public String getDoorLockNumber() {
        return DoorLockNumber;
    }

    public void setDoorLockNumber(String DoorLockNumber) {
        this.DoorLockNumber = DoorLockNumber;
    }

    /**
     * The accessor keeps the field's Is prefix after get, so it is getIsDigitalKeyAdmin, not
     * isDigitalKeyAdmin.
     */
    public boolean getIsDigitalKeyAdmin ()
    {
        return IsDigitalKeyAdmin;
    }

    public void setIsDigitalKeyAdmin (boolean IsDigitalKeyAdmin)
    {
        this.IsDigitalKeyAdmin = IsDigitalKeyAdmin;
    }

    public int getDigitalKeyValidationType() {
        return DigitalKeyValidationType;
    }

    public void setDigitalKeyValidationType(int DigitalKeyValidationType) {
        this.DigitalKeyValidationType = DigitalKeyValidationType;
    }

    public boolean getDigitalKeyLiveCall() {
        return DigitalKeyLiveCall;
    }

    public void setDigitalKeyLiveCall(boolean DigitalKeyLiveCall) {
        this.DigitalKeyLiveCall = DigitalKeyLiveCall;
    }

    public String getKeyReference() {
        return KeyReference;
    }

    public void setKeyReference(String KeyReference) {
        this.KeyReference = KeyReference;
    }

    public String getKeyReferenceData() {
        return KeyReferenceData;
    }

    public void setKeyReferenceData(String KeyReferenceData) {
        this.KeyReferenceData = KeyReferenceData;
    }

    public String getDepartureDate() {
        return DepartureDate;
    }

    public void setDepartureDate(String DepartureDate) {
        this.DepartureDate = DepartureDate;
    }

    public String getArrivalDate() {
        return ArrivalDate;
    }

    public void setArrivalDate(String arrivalDate) {
        this.ArrivalDate = arrivalDate;
    }

    public String getDisplayedRoomNumber() {
        return DisplayedRoomNumber;
    }

    public void setDisplayedRoomNumber(String DisplayedRoomNumber) {
        this.DisplayedRoomNumber = DisplayedRoomNumber;
    }
}
