/*
 * Lists message sources with lowercase wire values, which RoutingMapper uses.
 */
package com.telmerex.mobile.sdk.model;

public enum Source {
    UNKNOWN("unknown"),
    MOB("mob"),
    HOST("host");

    private String value;

    Source(String value) { this.value = value; }

    public String getValue() { return value; }
}
