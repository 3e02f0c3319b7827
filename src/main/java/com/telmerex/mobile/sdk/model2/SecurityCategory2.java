/*
 * Maps each device security category to an int value, turns an int back into a category and gives
 * each a readable label.
 */
package com.telmerex.mobile.sdk.model2;

/** A device can have different security categories.
 * The Enum provides the possible options. */
public enum SecurityCategory2 {
    /**
     * Known categories rise in steps of 0x0100 from NONE to HW_PROTECTION, while UNKNOWN sits
     * apart at 0xFFFF.
     */
    UNKNOWN(0xFFFF),

    NONE(0x0100),

    NO_PROTECTION(0x0200),

    SW_PROTECTION(0x0300),

    OS_PROTECTION(0x0400),

    HW_PROTECTION(0x0500);

    private int value;

    SecurityCategory2(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        String ret;
        // The label is picked by value rather than by constant, so adding a constant also needs a
        // case here.
        switch (this.value) {
            case 0xFFFF:
                ret = "Security Category Unknown";
                break;
            case 0x0100:
                ret = "Security Category None";
                break;
            case 0x0200:
                ret = "Security Category No Protection";
                break;
            case 0x0300:
                ret = "Security Category SW Protection";
                break;
            case 0x0400:
                ret = "Security Category OS Protection";
                break;
            case 0x0500:
                ret = "Security Category HW Protection";
                break;
            default:
                ret = "Unknown Security Category";
        }

        return ret;
    }

    public static SecurityCategory2 fromValue(int value) {
        final SecurityCategory2 ret;

        // Unmatched values yield UNKNOWN rather than an error; for example fromValue(0x0300) gives
        // SW_PROTECTION, while fromValue(0x0600) gives UNKNOWN, whose getValue() is 0xFFFF, so the
        // original number is lost.
        switch(value) {
            case 0xFFFF:
                ret = SecurityCategory2.UNKNOWN;
                break;
            case 0x0100:
                ret = SecurityCategory2.NONE;
                break;
            case 0x0200:
                ret = SecurityCategory2.NO_PROTECTION;
                break;
            case 0x0300:
                ret = SecurityCategory2.SW_PROTECTION;
                break;
            case 0x0400:
                ret = SecurityCategory2.OS_PROTECTION;
                break;
            case 0x0500:
                ret = SecurityCategory2.HW_PROTECTION;
                break;
            default:
                ret = SecurityCategory2.UNKNOWN;
                break;
        }

        return ret;
    }
}
