/*
 * Holds one reader report with its mode, data bytes, signal strength, optional status flags,
 * timestamp, sender UUID and BluetoothDevice, all set once in the constructor and read back
 * through getters.
 */
package com.telmerex.mobile.sdk.model2;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public final class ReaderReport {
    public enum ReaderMode {
        CONNECTABLE(0),
        SLEEP(1);

        private int code;

        ReaderMode(int code) {
            this.code = code;
        }
    }

    ReaderMode mode;
    byte[] data;
    int rssi;
    boolean hasStatus;
    int statusFlags;
    long timestamp;
    UUID senderUuid;
    BluetoothDevice device;

    public ReaderReport(ReaderMode mode, byte[] data, int rssi, int statusFlags, long timestamp, UUID senderUuid, BluetoothDevice device) {
        this.mode = mode;
        // The array is cloned here and again in getData, so no caller shares the stored array; a
        // null array throws NullPointerException.
        this.data = data.clone();
        this.rssi = rssi;
        this.statusFlags = statusFlags;
        this.timestamp = timestamp;
        this.senderUuid = senderUuid;
        this.device = device;
        // Integer.MIN_VALUE marks a report without status: passing it makes hasStatus false, while
        // any other value, even 0, makes it true.
        if (this.statusFlags == Integer.MIN_VALUE) {
            this.hasStatus = false;
        } else {
            this.hasStatus = true;
        }
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    public byte[] getData() {
        return this.data.clone();
    }

    public ReaderMode getMode() {
        return this.mode;
    }

    public int getRssi() {
        return this.rssi;
    }

    public int getStatusFlags() {
        return this.statusFlags;
    }

    public UUID getSenderUuid() {
        return this.senderUuid;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public boolean hasStatus() {
        return this.hasStatus;
    }

    @Override
    public String toString() {
        // Mode, data and status flags are left out of the text.
        return "SDK Reader found report sender: " + senderUuid + ", rssi: " + this.rssi + " timestamp:" + this.timestamp;
    }
}
