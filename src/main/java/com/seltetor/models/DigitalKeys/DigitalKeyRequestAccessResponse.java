package com.seltetor.models.DigitalKeys;

import com.seltetor.sdk.BaseVO;

/**
 * Holds only a message, which is null until set; this type has no success flag.
 */
public class DigitalKeyRequestAccessResponse extends BaseVO {

    // Digital Key Request Access Response
    private String Message;

    // Default Constructor
    public DigitalKeyRequestAccessResponse() { }

    // Get Message
    public String getMessage() {
        return Message;
    }

    // Set Message
    public void setMessage(String value) {
        Message = value;
    }
}
