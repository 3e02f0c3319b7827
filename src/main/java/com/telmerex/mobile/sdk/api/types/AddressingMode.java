package com.telmerex.mobile.sdk.api.types;

/**
 * getValue returns the explicit code, not the ordinal, so reordering the constants leaves the
 * codes unchanged.
 */
public enum AddressingMode {

    /**
     * Addressed by LC project id.
     */
    LC_PROJECT_ID(0),

    /**
     * Addressed by LC mobile app id.
     */
    LC_MOBILE_APP_ID(1);

    private int mValue;

    private AddressingMode(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
