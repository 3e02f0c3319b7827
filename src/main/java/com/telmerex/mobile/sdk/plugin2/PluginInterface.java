/*
 * Interfaces a plugin can run on: BLE peripheral, BLE central, NFC HCE, and an unknown BLE
 * interface.
 */
package com.telmerex.mobile.sdk.plugin2;

public enum PluginInterface {

    BLE_Peripheral(0),
    BLE_Central(1),
    NFC_HCE(2),
    /**
     * Code 1000 sits apart from 0 to 2 and has its own toString case.
     */
    BLE_Unknown(1000);

    private final int code;

    PluginInterface(final int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        switch (code) {
            case 0:
                return "BLE peripheral interface";
            case 1:
                return "BLE central interface";
            case 2:
                return "NFC-HCE interface";
            case 1000:
                return "Unknown BLE interface";
            default:
                return "Unknown Interface " + code;
        }
    }

}
