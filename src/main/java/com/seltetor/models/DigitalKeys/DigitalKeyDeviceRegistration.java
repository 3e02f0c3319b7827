package com.seltetor.models.DigitalKeys;

import com.seltetor.sdk.BaseVO;

public class DigitalKeyDeviceRegistration extends BaseVO {

    private String InviteCode;
    /**
     * Success starts false and InviteCode null, so an unfilled instance reads as a failed
     * registration.
     */
    private boolean Success;

    // Default Constructor
    public DigitalKeyDeviceRegistration() { }

    // Get Invite Code
    public String getInviteCode() { return InviteCode; }

    // Set Invite Code
    public void setInviteCode(String value) {
        InviteCode = value;
    }

    // Get Success
    public boolean getSuccess() { return Success; }

    // Set Success
    public void setSuccess(boolean value) {
        Success = value;
    }
}
