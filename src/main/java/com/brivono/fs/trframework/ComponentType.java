/*
 * Names the component kinds, each with a numeric value, a display name and a two-letter short
 * code, and maps a number or a display name back to its constant by linear search.
 */
package com.brivono.fs.trframework;

enum ComponentType
{
    Hardware(0, "Hardware", "HW"),
    Controller(1, "Main Controller", "CP"),
    Bluetooth(2, "SOC Bluetooth", "ST"),
    Application(3, "SOC Application", "AP");

    private String displayName;
    private int value;
    private String shortCode;

    ComponentType(int value, String displayName, String shortCode)
    {
        this.value = value;
        this.displayName = displayName;
        this.shortCode = shortCode;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public int getValue()
    {
        return value;
    }

    public String getShortCode()
    {
        return shortCode;
    }

    /**
     * Returns the constant whose value matches, or null when none does; for example, 4 yields null
     * because the values run from 0 to 3.
     */
    static ComponentType fromValue(int value)
    {
        for(ComponentType type : values())
        {
            if(type.value == value) {
                return type;
            }
        }
        return null;
    }

    /**
     * Matches the exact display name, so a null argument, a short code or a case difference all
     * return null.
     */
    static ComponentType fromDisplayName(String displayName)
    {
        for(ComponentType type : values())
        {
            if(java.util.Objects.equals(type.displayName, displayName)) {
                return type;
            }
        }
        return null;
    }
}
