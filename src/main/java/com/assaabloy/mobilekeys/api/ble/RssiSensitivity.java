package com.assaabloy.mobilekeys.api.ble;

/** How far away readers are picked up: the value is added to every filtered RSSI sample (dB). */
public enum RssiSensitivity {
    LOW(-5),
    NORMAL(0),
    HIGH(5);

    private final int value;

    RssiSensitivity(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
