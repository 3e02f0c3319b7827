/*
 * Receives the scan results that the Android BLE scanner delivers through a pending intent.
 * onReceive reads the callback type extra and, when it is present, passes the parcelled result
 * list to the scanner that getScanner supplies. When there is no scanner, it stops the
 * pending-intent scan instead. An error code extra, if present, is only logged, and subclasses
 * choose the scanner by implementing getScanner.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

abstract class BleScanReceiver extends BroadcastReceiver {

    protected abstract UUBluetoothScanner getScanner(Context context);

    private void cancelPendingScan(Context context) {
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter != null) {
                    BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                    if (bluetoothLeScanner != null) {
                        Logger2.log(getClass(), "cancelPendingIntentScan", "Cancelling pending intent scan");
                        // The pending intent is built again for this receiver class, because
                        // stopScan identifies the scan by its pending intent.
                        bluetoothLeScanner.stopScan(UUBluetoothScanner.pendingIntentFor(context, getClass()));
                    }
                }
            }
        }
        catch(Exception error) {
            Logger2.logException(BleScanReceiver.class, "cancelPendingIntentScan", error);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Logger2.log(getClass(), "onReceived", "Got a BLE advertisement from a receiver: " + this);
            Logger2.log(getClass(), "onReceived", "", intent);
            // -1 marks an absent extra. The result extras and the error extra are checked
            // independently, so one intent can be handled both ways.
            int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);
            if (callbackType != -1) {
                Logger2.log(getClass(), "onReceived", "Passive background scan callback type: " + callbackType);
                ArrayList list = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
                UUBluetoothScanner scanner = getScanner(context);
                if (scanner != null) {
                    scanner.onScanResults(list);
                }
                else {
                    cancelPendingScan(context);
                }
            }
            int errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, -1);
            if (errorCode != -1) {
                Logger2.log(getClass(), "onReceived", "Passive background scan error: " + errorCode);
            }
        }
        catch(Exception error) {
            Logger2.logException(DKPassiveScanReceiver.class, "onReceive", error);
        }
    }
}
