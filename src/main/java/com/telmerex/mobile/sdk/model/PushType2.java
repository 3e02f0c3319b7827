/*
 * Lists push token types. APPLE carries the string "APN" rather than its constant name.
 */
package com.telmerex.mobile.sdk.model;

public enum PushType2 {
    NONE("NONE"),
    FCM("FCM"),
    APPLE("APN");

    private String value;

    PushType2(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
