/*
 * Listener for plugin interface events, each tagged with its PluginInterface. It reports
 * connection results, interface start, stop, abort and state changes, scanned BLE devices, and
 * data written or exchanged for an application.
 */
package com.telmerex.mobile.sdk.plugin2;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public interface PluginListener {
    void onPluginConnect(PluginConnectionError errorCode, String errorMessage, UUID sessionUUID, PluginInterface pluginInterface);

    void onInterfaceStarted(PluginInterface pluginInterface, long appId, AddressingMode2 addressingMode);

    void onInterfaceStateChanged(PluginInterface pluginInterface, LibState libState);

    /**
     * A scan result carries the serial number, RSSI, radio strength and the Android
     * BluetoothDevice.
     */
    void onDeviceScanned(PluginInterface pluginInterface, byte[] serialNumber, boolean connectionIndication,
                         long advMode, int rssi, int radioStrength, UUID sessionUUID, BluetoothDevice bluetoothDevice);

    void onInterfaceAdded(UUID devSession, PluginInterface pluginInterface);

    /**
     * The only method that returns data: the listener replies with bytes for dataIn.
     */
    byte[] exchangeData(PluginInterface pluginInterface, long appId, AddressingMode2 addrMode, byte[] dataIn,
                        UUID sessionUUID);

    void onInterfaceAborted(PluginInterface pluginInterface, long appId, AddressingMode2 addressingMode);

    void onInterfaceWrite(PluginInterface pluginInterface, long appId, AddressingMode2 addrMode, byte[] dataOut,
                          UUID sessionUUID);

    void onInterfaceStopped(UUID devSession, PluginInterface pluginInterface);
}
