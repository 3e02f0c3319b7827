/*
 * Receives scan start and stop results, and each found device with its advertisement data, signal
 * strength and arrival time.
 */
package com.telmerex.mobile.sdk.ble2;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

public interface ScanListener {
    public void onScanStopped(boolean success);
    public void onScanStarted(boolean success);
    public void onDeviceFound(BluetoothDevice device, boolean isOtherAppFound, SparseArray manufacturerSpecificData, int signalDb, int txPowerLevel, long millis);
}
