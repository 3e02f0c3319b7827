/*
 * Enumerates the keystore uses, each tied to a private int value that only toString reads.
 */
package com.telmerex.mobile.sdk.model2;

public enum KeystoreUsage {
    CORE(1), /* for core sdk */
    READER_PLUGIN(2);

    private int value;

    KeystoreUsage(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        String ret;
        // The label is picked by the int value rather than the constant, so a new constant needs
        // its own case here.
        switch (this.value) {
            case 1:
                ret = "Keystore Usage for CORE";
                break;
            case 2:
                ret = "Keystore Usage for TELMEREX Reader Plugin";
                break;
            default:
                ret = "Unknown Keystore Usage";
        }

        return ret;
    }
}
