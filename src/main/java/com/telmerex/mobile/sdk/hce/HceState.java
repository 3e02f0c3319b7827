/*
 * Lists HCE service states, each with a numeric code that toString maps to readable text.
 * HceLibrary receives these in notifyCallback and turns them into LibState values for its
 * listener.
 */
package com.telmerex.mobile.sdk.hce;

public enum HceState {
    HceStateUnknown (0),
    HceStateInit (1),
    HceStateInitDone (2),
    HceStateIdle (3),
    HceStateActive (4),
    HceStateNotActive (5),
    HceStateConnected (6),
    HceStateDisconnected (7),
    HceStateErrorNotSupported (8),
    HceStateErrorGeneral (9),
    HceStateInitStart (10);

    /**
     * The code only selects the toString text; for these constants it equals the ordinal.
     */
    private int code;

    HceState(int code) {
        this.code = code;
    }

    public String toString() {
        switch (code) {
            case 0:
                return "HCE State Unknown";
            case 1:
                return "HCE State Init";
            case 2:
                return "HCE State Init Done";
            case 3:
                return "HCE State Idle";
            case 4:
                return "HCE State Active";
            case 5:
                return "HCE State not Active";
            case 6:
                return "HCE State Connected";
            case 7:
                return "HCE State Disconnected";
            case 8:
                return "HCE State Error HCE not supported";
            case 9:
                return "HCE State Error General";
        }
        // Any code without a case above falls through to this text.
        return "Unknown State";
    }
}
