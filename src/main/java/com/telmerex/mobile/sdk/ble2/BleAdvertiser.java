/*
 * Runs connectable, low-latency BLE advertising of one service UUID, passing itself to the
 * platform advertiser as the result callback. configure must run first; start and stop return
 * quietly when disabled or when no adapter or advertiser is available. Two lock-guarded flags
 * track state: advertising marks a request handed to the platform, and connected marks a start the
 * platform confirmed. The listener hears every start outcome, and hears a stop only when it ends a
 * confirmed start.
 */
package com.telmerex.mobile.sdk.ble2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.ParcelUuid;

import java.util.UUID;

public class BleAdvertiser extends AdvertiseCallback{
    final private Object lock = new Object();
    private BluetoothAdapter adapter = null;
    private AdvertiseListener listener = null;
    private boolean disabled = false;
    private boolean advertising;
    private boolean connected;
    private UUID serviceUuid ;
    private int txPower;


    /**
     * Replaces all settings and resets both flags without stopping any advertising already
     * running; txPowerLeve goes unchanged to setTxPowerLevel.
     */
    public void configure(final BluetoothAdapter adapter,
                          final AdvertiseListener listener,
                          boolean disabled, UUID serviceUuid, int txPowerLeve) {

        this.adapter = adapter;
        this.listener = listener;
        this.disabled = disabled;
        this.connected = false;
        this.advertising = false;
        this.serviceUuid = serviceUuid;
        this.txPower = txPowerLeve;
    }

    public void startAdvertising() {
        if (disabled) {
            return;
        }

        if (adapter == null) {
            return;
        }

        BluetoothLeAdvertiser leAdvertiser = adapter.getBluetoothLeAdvertiser();
        if (leAdvertiser == null) {
            return;
        }

        // A pending request or a confirmed start blocks a second request.
        synchronized (lock) {
            if (advertising) {
                return;
            }

            if (connected) {
                return;
            }
        }
        AdvertiseData.Builder advertiseDataBuilder = new AdvertiseData.Builder();
        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();

        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        settingsBuilder.setConnectable(true);
        settingsBuilder.setTxPowerLevel(txPower);
        settingsBuilder.setTimeout(0);

        advertiseDataBuilder.addServiceUuid(new ParcelUuid(serviceUuid));
        advertiseDataBuilder.setIncludeTxPowerLevel(true);

        // If the platform call throws, a stop is tried with its own errors ignored, and
        // advertising stays false so a later call can retry; the listener gets no result.
        try {
            leAdvertiser.startAdvertising(settingsBuilder.build(), advertiseDataBuilder.build(), this);
        } catch (Exception e) {
            try {
                leAdvertiser.stopAdvertising(this);
            } catch (Exception e2) {
            }
            return;
        }

        synchronized (lock) {
            advertising = true;
        }
    }

    public void stopAdvertising() {
        if (disabled) {
            return;
        }

        if (adapter == null) {
            return;
        }

        BluetoothLeAdvertiser leAdvertiser = adapter.getBluetoothLeAdvertiser();
        if (leAdvertiser != null) {
            try {
                leAdvertiser.stopAdvertising(this);
            } catch (Exception e) {
            }
        }

        // Both flags clear even when no advertiser was found, and the listener hears a stop only
        // after a confirmed start, so repeated stops report once.
        synchronized (lock) {
            boolean wasConnected = connected;
            advertising = false;
            connected = false;

            if (wasConnected) {
                listener.onAdvertisingStopped();
            }
        }
    }

    /**
     * Reads the adapter directly, so configure must have supplied one.
     */
    public boolean isSupported() {
        if(!adapter.isMultipleAdvertisementSupported()) {
            return false;
        }
        return true;
    }

    @Override
    public void onStartFailure(int errorCode) {
        synchronized (lock) {
            advertising = false;

            // ADVERTISE_FAILED_ALREADY_STARTED counts as success: the start is marked confirmed
            // and the listener gets true; any other code clears it and reports false.
            if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                connected = true;
                listener.onAdvertisingResult(true);
            } else {
                connected = false;
                listener.onAdvertisingResult(false);
            }
        }
    }

    @Override
    public void onStartSuccess(AdvertiseSettings advertiseSettings) {
        // Clears the pending flag, marks the start confirmed and reports true, calling the
        // listener while the lock is held.
        synchronized (lock) {
            advertising = false;
            connected = true;
            listener.onAdvertisingResult(true);
        }
    }

}
