/*
 * Declares the events the BLE layer reports to the application: scan results, role state changes,
 * service requests and their outcomes, subscription changes, errors, and data read from or written
 * to a service.
 */
package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

import com.telmerex.mobile.sdk.plugin2.PluginInterface;
import com.telmerex.mobile.sdk.ble3.BleServiceConfig;
import com.telmerex.mobile.sdk.ble4.BleConnectionError;
import com.telmerex.mobile.sdk.ble4.BleLibState;

import java.util.UUID;

/**
 * Any events occurring at the application's BLE layer.
 */
public interface BleCallback {

    void onScanResult(PluginInterface callback, SparseArray sparseArray, boolean devOut, long timestamp, int rssi, int status, UUID subId, BluetoothDevice device);
    void onRoleStateChanged(PluginInterface callback, BleLibState state);
    void onRequest(BleServiceConfig pair);
    void onRequestResult(BleServiceConfig pair, boolean success);
    void onSubscribed(UUID subId, PluginInterface callback);
    void onErrorOccurred(UUID subId, PluginInterface role, BleConnectionError subState, String msg);
    /**
     * The returned bytes are appended to the reader's transmit buffer as the response, and
     * returning null makes the pending write fail.
     */
    byte[] onRead(BleServiceConfig pair, byte[] data, UUID subId);
    void onWrite(BleServiceConfig pair, byte[] data, UUID subId);
    void onUnsubscribed(UUID subId, PluginInterface callback);

}
