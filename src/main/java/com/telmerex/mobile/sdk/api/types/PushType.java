/*
 * Push delivery channels, each carrying a fixed integer code; FCM uses code 2.
 */
package com.telmerex.mobile.sdk.api.types;

public enum PushType {

    /**
     * Firebase Cloud Messaging.
     */
    FCM(2);

    private int mValue;

    private PushType(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
