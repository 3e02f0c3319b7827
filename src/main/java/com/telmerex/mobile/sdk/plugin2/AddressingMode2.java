package com.telmerex.mobile.sdk.plugin2;

/**
 * The addressing mode tells how the communication partner can identify the mobile app
 */
public enum AddressingMode2 {
    /**
     * Defines addressability by project id
     */
    ProjectIdMode(0),
    /**
     * Defines addressability by mobile app id
     */
    MobileAppIdMode(1);

    private final int code;

    AddressingMode2(final int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        // buildAid maps modes with its own switch, not this code, though both give 0 and 1.
        switch (code) {
            case 0:
                return "Addressing mode Project Id";
            case 1:
                return "Addressing Mode Mobile App Id";
            default:
                return "Unknown Addressing Mode " + code;
        }
    }
}
