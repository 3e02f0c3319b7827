/*
 * Carries a device validation result made of a success flag, which is false by default, and a
 * message, which is null until it is set.
 */
package com.seltetor.models.DigitalKeys;

import com.seltetor.sdk.BaseVO;

public class DigitalKeyDeviceValidation extends BaseVO {

    private boolean Success;
    private String Message;

    // Default Constructor
    public DigitalKeyDeviceValidation() { }

    // Get Success
    public boolean getSuccess() { return Success; }

    // Set Success
    public void setSuccess(boolean value) {
        Success = value;
    }

    // Get Message
    public String getMessage() { return Message; }

    // Set Message
    public void setMessage(String value) {
        // The message is stored as given, and null is accepted.
        Message = value;
    }
}
