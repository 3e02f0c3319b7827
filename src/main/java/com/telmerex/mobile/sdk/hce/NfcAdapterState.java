/*
 * Two NFC adapter states, off and on, each with a code that toString turns into text; HceLibrary
 * compares them to detect adapter changes.
 */
package com.telmerex.mobile.sdk.hce;

public enum  NfcAdapterState {
    NfcAdapterStateOff (0),
    NfcAdapterStateOn (1);

    private int code;

    NfcAdapterState(int code) {
        this.code = code;
    }

    public String toString() {
        switch (code) {
            case 0:
                return "Nfc Adapter State Off";
            case 1:
                return "Nfc Adapter State On";
        }
        return "Unknown State";
    }
}
