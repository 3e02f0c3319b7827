package com.telmerex.mobile.sdk.controller;

import android.bluetooth.BluetoothDevice;

import com.telmerex.mobile.sdk.bluetooth.BluetoothReader;

import java.util.UUID;

/**
 * Receives the GATT server events of a {@link BleController}.
 */
public interface StateListener {
    void onRssi(BluetoothDevice device, int rssi);

    void onSubscriptionChanged(UUID serviceUuid, boolean isSubscribed);

    boolean write(BluetoothReader reader, int offset, byte[] data, boolean isPrepared);

    byte[] read(BluetoothReader reader, int offset);

    void onWriteComplete(BluetoothReader reader);

    BluetoothReader findConnection(BluetoothDevice device);
}
