package com.seltetor.models.DigitalKeys;

import com.seltetor.sdk.BaseVO;

//Digital Key Send Access Code Request
public class DigitalKeySendAccessCodeRequest extends BaseVO {

    /**
     * All fields are plain strings with no format or presence check; unset ones stay null.
     */
    private String ConfirmationNumber;
    private String LastName;
    private String ValidationType;
    private String ValidationPermission;
    /**
     * Named EmailAddress and PhoneNumber here but Email and Phone in DigitalKeyReservation.
     */
    private String EmailAddress;
    private String PhoneNumber;

    // Default Constructor
    public DigitalKeySendAccessCodeRequest() { }

    // Get Confirmation Number
    public String getConfirmationNumber() {
        return ConfirmationNumber;
    }

    // Set Confirmation Number
    public void setConfirmationNumber(String value) {
        ConfirmationNumber = value;
    }

    // Get Last Name
    public String getLastName() {
        return LastName;
    }

    // Set Last Name
    public void setLastName(String value) {
        LastName = value;
    }

    // Get Validation Type
    public String getValidationType() {
        return ValidationType;
    }

    // Set Validation Type
    public void setValidationType(String value) {
        ValidationType = value;
    }

    // Get Validation Permission
    public String getValidationPermission() {
        return ValidationPermission;
    }

    // Set Validation Permission
    public void setValidationPermission(String value) {
        ValidationPermission = value;
    }

    // Get Email Address
    public String getEmailAddress() {
        return EmailAddress;
    }

    // Set Email Address
    public void setEmailAddress(String value) {
        EmailAddress = value;
    }

    // Get Phone Number
    public String getPhoneNumber() {
        return PhoneNumber;
    }

    // Set Phone Number
    public void setPhoneNumber(String value) {
        PhoneNumber = value;
    }
}
