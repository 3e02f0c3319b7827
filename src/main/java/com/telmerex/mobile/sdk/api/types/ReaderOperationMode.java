package com.telmerex.mobile.sdk.api.types;

/**
 * Codes 0 and 1 are explicit, so getValue survives reordering of the constants.
 */
public enum ReaderOperationMode {

    /**
     * Reader is ready for a connection.
     */
    CONNECTABLE(0),

    /**
     * Reader is in sleep mode.
     */
    SLEEP(1);

    private int mValue;

    private ReaderOperationMode(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
