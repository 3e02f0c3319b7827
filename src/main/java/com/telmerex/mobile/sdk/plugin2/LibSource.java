/*
 * Names the library, BLE or HCE, that each PluginCallback event comes from.
 */
package com.telmerex.mobile.sdk.plugin2;

public enum LibSource {

    LibSourceBle(0),
    LibSourceHce(1);

    private final int code;

    LibSource(final int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        // Text is chosen by code, 0 for BLE and 1 for HCE.
        switch (code) {
            case 0:
                return "Lib Source Ble";
            case 1:
                return "Lib Source Hce";
            default:
                return "Unknown Source" + code;
        }
    }

}
