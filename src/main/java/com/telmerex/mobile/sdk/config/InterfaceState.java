/*
 * Lifecycle and error states of an interface, each with a numeric code used only to pick its
 * display text.
 */
package com.telmerex.mobile.sdk.config;

public enum InterfaceState {
    InterfaceStateUnknown(0),
    InterfaceStateInitDone(1),
    InterfaceStateDisabled(2),
    InterfaceStateEnabled(3),
    InterfaceStateConnected(4),
    InterfaceStateDisconnected(5),
    InterfaceStateErrorNotSupported(6),
    InterfaceStateErrorNotActivated(7),
    InterfaceStateErrorGeneral(8);

    private int value;

    InterfaceState(int value) {
        this.value = value;
    }

    /**
     * Maps codes 0 to 8 to readable text, with 6 and 7 reporting the technology as not supported
     * or not activated. Every constant has a case, so the default text is not produced by any
     * current constant.
     */
    @Override
    public String toString() {
        switch (value) {
            case 0:
                return "Interface State Unknown";
            case 1:
                return "Interface State Init Done";
            case 2:
                return "Interface State Disabled";
            case 3:
                return "Interface State Enabled";
            case 4:
                return "Interface State Connected";
            case 5:
                return "Interface State Disconnected";
            case 6:
                return "Interface State Error technology not supported";
            case 7:
                return "Interface State Error technology not activated";
            case 8:
                return "Interface State Error General";
            default:
                return "Unknown Interface State";
        }
    }
}
