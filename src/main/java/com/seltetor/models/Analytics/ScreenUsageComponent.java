/*
 * Gives each screen-usage component a fixed integer code: Unknown is -1 and the others run from 0.
 */
package com.seltetor.models.Analytics;

public enum ScreenUsageComponent {
    ScreenUsageComponentUnknown(-1),
    ScreenUsageComponentAppLoad(0),
    ScreenUsageComponentDigitalKeySuccess(1),
    ScreenUsageComponentCheckInSuccess(2);

    private final int _value;

    ScreenUsageComponent(int value) { _value = value; }

    public int getValue() { return _value; }
}
