/*
 * Names message parties; toString gives the label, which is lowercase unknown for UNKNOWN.
 */
package com.telmerex.mobile.sdk.file;

public enum Party {
    UNKNOWN("unknown"),
    MOB("MOB"),
    HOST("HOST");

    private String label;

    private Party(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
