/*
 * Lists the ways to confirm device ownership, each holding a string equal to its constant name.
 */
package com.telmerex.mobile.sdk.model;

public enum ConfirmationMethod {
    EMAIL("EMAIL"),
    SMS("SMS"),
    NONE("NONE");

    private String value;

    ConfirmationMethod(String value) {
        this.value = value;
    }
}
