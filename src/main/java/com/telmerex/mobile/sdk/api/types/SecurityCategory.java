package com.telmerex.mobile.sdk.api.types;

/**
 * Codes are multiples of 256, rising from NONE (1 × 256) to HW_PROTECTION (5 × 256 = 1280), so the
 * low byte is always zero.
 */
public enum SecurityCategory {

    /**
     * Not checked.
     */
    NONE(256),

    /**
     * No protection.
     */
    NO_PROTECTION(512),

    /**
     * Software protection.
     */
    SW_PROTECTION(768),

    /**
     * Operating system protection.
     */
    OS_PROTECTION(1024),

    /**
     * Hardware protection.
     */
    HW_PROTECTION(1280);

    private int mValue;

    private SecurityCategory(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
