package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Connection state of the devices a {@link com.telmerex.mobile.sdk.controller.BleController} serves.
 */
public interface BleSessionCallback {
    void onDeviceConnected(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothDevice device);
}
