package com.assaabloy.mobilekeys.api.ble;

/** How aggressively BLE scanning runs. */
public enum ScanMode {
    OPTIMIZE_PERFORMANCE,
    OPTIMIZE_POWER_CONSUMPTION
}
