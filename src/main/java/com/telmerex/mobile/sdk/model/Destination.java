/*
 * Enumerates routing destinations with lowercase wire values, which RoutingMapper writes through
 * getValue.
 */
package com.telmerex.mobile.sdk.model;

public enum Destination {
    UNKNOWN("unknown"),
    LCMOB("lcmob"),
    LCPROJ("lcproj");

    private String value;

    Destination(String value) { this.value = value; }

    public String getValue() { return value; }
}
