/*
 * Receives the session lifecycle events from ConnectionManager: opened on connect, closed on
 * disconnect, and failed with an error code and message.
 */
package com.telmerex.mobile.sdk.connection;

import com.telmerex.mobile.sdk.ble4.BleConnectionError;
import com.telmerex.mobile.sdk.bluetooth.BluetoothReader;

public interface SessionListener
{
    void onSessionOpened(BluetoothReader session);
    void onSessionClosed(BluetoothReader session);
    void onSessionFailed(BluetoothReader session, BleConnectionError error, String errorStr);
}
