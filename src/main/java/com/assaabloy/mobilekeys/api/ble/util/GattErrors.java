package com.assaabloy.mobilekeys.api.ble.util;

import android.bluetooth.BluetoothGatt;

/** Names of GATT constants for logging. */
public final class GattErrors {
    private GattErrors() {
    }

    public static String connectionPriorityToString(int priority) {
        switch (priority) {
            case BluetoothGatt.CONNECTION_PRIORITY_BALANCED:
                return "CONNECTION_PRIORITY_BALANCED";
            case BluetoothGatt.CONNECTION_PRIORITY_HIGH:
                return "CONNECTION_PRIORITY_HIGH";
            case BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER:
                return "CONNECTION_PRIORITY_LOW_POWER";
            default:
                return "UNKNOWN_PRIORITY_" + priority;
        }
    }
}
