/*
 * States a BLE or HCE library reports through PluginCallback.onLibStateChanged and
 * PluginListener.onInterfaceStateChanged, running from unknown and init done through enabled,
 * connected and disconnected to three error states.
 */
package com.telmerex.mobile.sdk.plugin2;

public enum LibState {

    LibStateUnknown(0),
    LibStateInitDone(1),
    LibStateDisabled(2),
    LibStateEnabled(3),
    LibStateConnected(4),
    LibStateDisconnected(5),
    /**
     * Codes 6 to 8 are error states: technology not supported, technology not activated, or a
     * general error.
     */
    LibStateErrorNotSupported(6),
    LibStateErrorNotActivated(7),
    LibStateErrorGeneral(8);

    private final int code;

    LibState(final int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        // Each of the nine constants has its own case, so toString returns the fixed text for its
        // code.
        switch (code) {
            case 0:
                return "Lib State Unknown";
            case 1:
                return "Lib State Init Done";
            case 2:
                return "Lib State Disabled";
            case 3:
                return "Lib State Enabled";
            case 4:
                return "Lib State Connected";
            case 5:
                return "Lib State Disconnected";
            case 6:
                return "Lib State Error technology not supported";
            case 7:
                return "Lib State Error technology not activated";
            case 8:
                return "Lib State Error General";
            default:
                return "Unknown State " + code;
        }
    }
}
