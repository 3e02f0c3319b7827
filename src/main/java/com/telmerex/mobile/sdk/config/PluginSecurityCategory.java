/*
 * Five protection levels for a plugin, with codes running from 1 to 5 rather than from 0.
 */
package com.telmerex.mobile.sdk.config;

public enum PluginSecurityCategory {
    NONE(1),
    NO_PROTECTION(2),
    SW_PROTECTION(3),
    OS_PROTECTION(4),
    HW_PROTECTION(5);
    private int value;

    PluginSecurityCategory(int value) {
        this.value = value;
    }

    /**
     * Maps each code to readable text; all five constants have cases, so no current constant
     * produces the default text.
     */
    @Override
    public String toString() {
            switch (value) {
                case 1:
                    return "Plugin Security Category None";
                case 2:
                    return "Plugin Security Category No Protection";
                case 3:
                    return "Plugin Security Category SW Protection";
                case 4:
                    return "Plugin Security Category OS Protection";
                case 5:
                    return "Plugin Security Category HW Protection";
                default:
                    return "Unknown Plugin Security Category";
            }
        }
}
