/*
 * Tags which field of a MetaValue holds the value, including an empty state and an unknown one.
 */
package com.telmerex.mobile.sdk.file;

public enum MetaValueType {
    unknownValue(0),
    stringValue(1),
    longValue(2),
    base64Value(3),
    emptyValue(4),
    ;
    private final int code;

    private MetaValueType(int code) {
        this.code = code;
    }
}
