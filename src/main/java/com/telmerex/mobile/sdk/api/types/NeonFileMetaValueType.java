/*
 * Kinds of NeonFile metadata values, each paired with a fixed integer code returned by getValue.
 */
package com.telmerex.mobile.sdk.api.types;

public enum NeonFileMetaValueType {

    unknownValue(0),
    stringValue(1),
    longValue(2),
    base64Value(3);

    private final int mValue;

    private NeonFileMetaValueType(int value) {

        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
