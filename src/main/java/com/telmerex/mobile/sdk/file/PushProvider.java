/*
 * Maps push providers to integer codes and back. fromCode returns FCM for 2 and UNKNOWN for every
 * other value, including 0, so fromCode(getCode()) returns the same constant.
 */
package com.telmerex.mobile.sdk.file;

public enum PushProvider {
    UNKNOWN(0),
    FCM(2),;
    private int code;

    PushProvider(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    public static PushProvider fromCode(int value) {
        switch (value) {
            case 2:
                return FCM;

            case 0:
            default:
                return UNKNOWN;
        }
    }
}
