package com.telmerex.mobile.sdk.plugin2;

/**
 * Defines the power level that will be used during BLE advertising or connection.
 */
public enum BlePowerLevel {
    /**
     * high power level
     */
    High(3),
    /**
     * medium power level
     */
    Medium(2),
    /**
     * low power level
     */
    Low(1),
    /**
     * ultra low power level
     */
    UltraLow(0);

    /**
     * Declaration order runs from high to low, so ordinal() is the reverse of number: High has
     * ordinal 0 but number 3.
     */
    private int number;

    BlePowerLevel(int number) {
        this.number = number;
    }

    @Override
    public String toString() {
        switch (number) {
            case 0:
                return "BLE lib Power Level Ultra Low";
            case 1:
                return "BLE lib Power Level Low";
            case 2:
                return "BLE Lib Power Level Medium";
            case 3:
                return "BLE Lib Power Level High";
            default:
                return "Unknown BLE Lib Power Level" + number;
        }
    }
}
