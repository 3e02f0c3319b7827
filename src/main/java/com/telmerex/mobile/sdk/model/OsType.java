/*
 * Lists operating system types. getValue gives a mixed-case string such as "Android".
 */
package com.telmerex.mobile.sdk.model;

public enum OsType {
    NONE("NONE"),
    ANDROID("Android"),
    IOS("iOS");

    private String value;

    OsType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
