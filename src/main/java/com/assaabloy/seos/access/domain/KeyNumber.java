package com.assaabloy.seos.access.domain;

/** Key references of the Seos applet's keysets. */
public enum KeyNumber {
    KEY_0(0);

    private final int reference;

    KeyNumber(int reference) {
        this.reference = reference;
    }

    public int reference() {
        return reference;
    }
}
