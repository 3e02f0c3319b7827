/*
 * Names message endpoints; toString returns the label, which for UNKOWN is the lowercase text
 * unknown.
 */
package com.telmerex.mobile.sdk.file;

public enum Endpoint {
    UNKOWN("unknown"),
    LCPROJ("LCPROJ"),
    LCMOB("LCMOB");

    private String label;

    private Endpoint(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
