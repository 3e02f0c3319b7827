package com.seltetor.models.DigitalKeys;

import com.seltetor.sdk.BaseVO;

/**
 * Result of a key creation call. All flags start false and all strings are null until set.
 */
public class DigitalKeyCreateResponse extends BaseVO {

    /**
     * KeyCreated and HasExistingKey are separate flags; nothing here stops both being true or both
     * false.
     */
    private boolean KeyCreated;
    private boolean HasExistingKey;
    /**
     * One string carries all room numbers; any splitting is left to callers.
     */
    private String RoomNumbersForDevice;
    private String InvitationCode;
    private String EndpointReferenceCode;
    private String ConfirmationNumber;
    private String KeyCreationFailureMessage;
    private String Email;
    /**
     * KeyReference and KeyReferenceData are stored independently, and setting one does not touch
     * the other.
     */
    private String KeyReference;
    private String KeyReferenceData;
    private boolean WalletPassActive;

    // Get Key Created bool
    public boolean getKeyCreated() {
        return KeyCreated;
    }

    // Set Key Created bool
    public void setKeyCreated(boolean value) {
        KeyCreated = value;
    }

    // Get Has Existing Key bool
    public boolean getHasExistingKey() {
        return HasExistingKey;
    }

    // Set Has Existing Key bool
    public void setHasExistingKey(boolean value) {
        HasExistingKey = value;
    }

    // Get Room Numbers For Device
    public String getRoomNumbersForDevice() {
        return RoomNumbersForDevice;
    }

    // Set Room Numbers For Device
    public void setRoomNumbersForDevice(String value) {
        RoomNumbersForDevice = value;
    }

    // Get Invitation Code
    public String getInvitationCode() {
        return InvitationCode;
    }

    // Set Invitation Code
    public void setInvitationCode(String value) {
        InvitationCode = value;
    }

    // Get Endpoint Reference Code
    public String getEndpointReferenceCode() {
        return EndpointReferenceCode;
    }

    // Set Endpoint Reference Code
    public void setEndpointReferenceCode(String value) {
        EndpointReferenceCode = value;
    }

    // Get Confirmation Number
    public String getConfirmationNumber() {
        return ConfirmationNumber;
    }

    // Set Confirmation Number
    public void setConfirmationNumber(String value) {
        ConfirmationNumber = value;
    }

    // Get Key Creation Failure Message
    public String getKeyCreationFailureMessage() {
        return KeyCreationFailureMessage;
    }

    // Set Key Creation Failure Message
    public void setKeyCreationFailureMessage(String value) {
        KeyCreationFailureMessage = value;
    }

    // Get Email
    public String getEmail() { return Email; }

    // Set Email
    public void setEmail(String value) {
        Email = value;
    }

    // Get Key Reference
    public String getKeyReference() {
        return KeyReference;
    }

    // Set Key Reference
    public void setKeyReference(String value) {
        KeyReference = value;
    }

    // Get Key Reference Data
    public String getKeyReferenceData() {
        return KeyReferenceData;
    }

    // Set Key Reference Data
    public void setKeyReferenceData(String value) {
        KeyReferenceData = value;
    }

    // Get Wallet Pass Active bool
    public boolean getWalletPassActive() {
        return WalletPassActive;
    }

    // Set Wallet Pass Active bool
    public void setWalletPassActive(boolean value) {
        WalletPassActive = value;
    }
}
