package com.seltetor.models.DigitalKeys;

import com.seltetor.sdk.BaseVO;

/**
 * Same fields as KeyRevokeStatus, but this type extends BaseVO. IsRevoked starts false, so an
 * unset response reads as not revoked.
 */
public class DigitalKeyReconcileResponse extends BaseVO {

    // Digital Key Reconcile Response
    private boolean IsRevoked;
    private String UserMessage;

    // Default Constructor
    public DigitalKeyReconcileResponse() { }

    // Get Is Revoked bool
    public boolean isRevoked() {
        return IsRevoked;
    }

    // Set Is Revoked bool
    public void setRevoked(boolean value) {
        IsRevoked = value;
    }

    // Get User Message
    public String getUserMessage() {
        return UserMessage;
    }

    // Set User Message
    public void setUserMessage(String value) {
        UserMessage = value;
    }
}
