package com.seltetor.models.DigitalKeys;

import com.seltetor.sdk.BaseVO;

public class DigitalKeyStatus extends BaseVO {

    /**
     * Every flag starts false and the reissue message null, so an unset status reads as no admin,
     * not validated and no key.
     */
    private boolean IsDigitalKeyAdmin;
    /**
     * IsDigitalKeyAdmin and HasDigitalKeyAdmin are separate fields; neither is derived from the
     * other.
     */
    private boolean HasDigitalKeyAdmin;
    private boolean DeviceHasValidated;
    private boolean DeviceHasDigitalKey;
    private String DigitalKeyReissueMessage;

    // Default Constructor
    public DigitalKeyStatus() { }

    // Get Is Digital Key Admin
    public boolean getIsDigitalKeyAdmin() {
        return IsDigitalKeyAdmin;
    }

    // Set Is Digital Key Admin
    public void setIsDigitalKeyAdmin(boolean value) {
        IsDigitalKeyAdmin = value;
    }

    // Get Has Digital Key Admin
    public boolean getHasDigitalKeyAdmin() {
        return HasDigitalKeyAdmin;
    }

    // Set Has Digital Key Admin
    public void setHasDigitalKeyAdmin(boolean value) {
        HasDigitalKeyAdmin = value;
    }

    // Get Device Has Validated
    public boolean getDeviceHasValidated() {
        return DeviceHasValidated;
    }

    // Set Device Has Validated
    public void setDeviceHasValidated(boolean value) {
        DeviceHasValidated = value;
    }

    // Get Device Has Digital Key
    public boolean getDeviceHasDigitalKey() {
        return DeviceHasDigitalKey;
    }

    // Set Device Has Digital Key
    public void setDeviceHasDigitalKey(boolean value) {
        DeviceHasDigitalKey = value;
    }

    // Get Digital Key Reissue Message
    public String getDigitalKeyReissueMessage() {
        return DigitalKeyReissueMessage;
    }

    // Set Digital Key Reissue Message
    public void setDigitalKeyReissueMessage(String value) {
        DigitalKeyReissueMessage = value;
    }
}
