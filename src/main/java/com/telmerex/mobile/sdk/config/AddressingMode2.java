/*
 * Three addressing modes, each carrying an int code that toString turns into display text.
 */
package com.telmerex.mobile.sdk.config;

public enum AddressingMode2 {
    Unknown(0),
    ProjectIdMode(1),
    MobileAppIdMode(2);

    private int value;

    AddressingMode2(int value) {
        this.value = value;
    }


    /**
     * Every constant's code has its own case, so no current constant produces the default text.
     */
    @Override
    public String toString() {
            switch (value) {
                case 0:
                    return "Unknown";
                case 1:
                    return "Addressing Mode Project Id";
                case 2:
                    return "Addressing Mode Mobile App Id";
                default:
                    return "Unknown Addressing Mode";
            }
        }

    }
