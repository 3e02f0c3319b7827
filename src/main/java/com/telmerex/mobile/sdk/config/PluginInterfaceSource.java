/*
 * Sources a plugin interface can come from, each with a code that selects its display text.
 */
package com.telmerex.mobile.sdk.config;

public enum PluginInterfaceSource {

    UNKNOWN(0),

    BLE_PERIPHERAL(1),

    BLE_CENTRAL(2),

    HCE(3),

    LC(4);

    private int value;

    PluginInterfaceSource(int value) {
        this.value = value;
    }


    /**
     * UNKNOWN has code 0, which has no case here, so it prints the default text.
     */
    @Override
    public String toString() {
        switch (value) {
            case 1:
                return "Plugin Interface Source BLE Peripheral";
            case 2:
                return "Plugin Interface Source BLE Central";
            case 3:
                return "Plugin Interface Source Hce";
            case 4:
                return "Plugin Interface Source LC";
            default:
                return "Unknown Plugin Interface Source";
        }
    }
}
