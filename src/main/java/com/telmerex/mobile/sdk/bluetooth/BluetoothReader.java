package com.telmerex.mobile.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.telmerex.mobile.sdk.plugin2.PluginInterface;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Holds one BLE reader and its per-device state. Equality and hashing depend only on the reader
 * UUID, so two instances for the same address and seed count as the same reader.
 */
public class BluetoothReader {

    private final BluetoothDevice device;

    /**
     * A device identifier
     */
    private final UUID readerUuid;

    /**
     * Remaining count
     */
    private int remaining;

    /**
     * Buffer to store sent and received data
     */
    private final DualBuffer buffer;

    /**
     * A reference to an implementation of Callback
     */
    private PluginInterface callback;

    /**
     * Service UUID
     */
    private UUID serviceUuid;

    /**
     * Connection status
     */
    private boolean connected;

    /**
     * Flag to indicate that hardware instance should be closed
     */
    private boolean closed;

    /**
     * Create a new instance for the given device; the reader UUID is derived from the device
     * address and the given seed bytes
     * @param device        a BLE device handle
     * @param uuid          seed bytes appended to the device address
     * @param stub          the callback to attach
     */
    public BluetoothReader(BluetoothDevice device, byte[] uuid, final PluginInterface stub) {
        this.device = device;
        // Callers change this start value through setRemaining.
        this.remaining = 22;
        this.callback = stub;
        this.closed = false;

        // Compose Reader UUID from Bluetooth MAC address and additional seed
        byte[] macAddr = device.getAddress().getBytes(Charset.defaultCharset());
        // The UUID input is the address bytes followed by the seed bytes. A null seed throws
        // NullPointerException here.
        byte[] buff = new byte[macAddr.length + uuid.length];

        System.arraycopy(macAddr, 0, buff, 0, macAddr.length);
        System.arraycopy(uuid, 0, buff, macAddr.length, uuid.length);

        // nameUUIDFromBytes gives a name-based (MD5) UUID, so the same address and seed always
        // give the same reader UUID.
        this.readerUuid = UUID.nameUUIDFromBytes(buff);
        this.serviceUuid = UUID.fromString("00000000-0000-0000-0000-000000000000");

        this.buffer = new DualBuffer();
        this.connected = false;
    }

    /**
     * Set the remaining count to one less than the given value
     * @param duration      the new count plus one
     */
    public void setRemaining(int duration) {
        // Stores one less than the argument. For example, 10 stores 9.
        remaining = duration - 1;
    }

    /**
     * Gain access to the underlying internal buffer
     * @return              the buffer object currently attached to the device
     */
    public DualBuffer getBuffer() {
        return this.buffer;
    }

    /**
     * Gain access to the user implementation of the plugin interface currently attached to the
     * device
     * @return              the plugin instance
     */
    public PluginInterface getCallback() { return callback; }

    /**
     * Query for the remaining count
     * @return          the remaining count
     */
    public int getRemaining() {
        return remaining;
    }

    /**
     * Get the Bluetooth device associated with this object
     * @return          the reference to the Bluetooth device
     */
    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Gain access to the instance unique identifier
     * @return          the instance unique identifier
     */
    public UUID getReaderUuid() {
        return readerUuid;
    }

    /**
     * A null argument fails the instanceof test and returns false.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BluetoothReader)) {
            return false;
        }
        if (other == this) {
            return true;
        }

        // Only the reader UUID is compared
        BluetoothReader rhs = (BluetoothReader) other;

        return rhs.getReaderUuid().equals(this.readerUuid);
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    /**
     * Uses only readerUuid, which keeps the hash consistent with equals.
     */
    @Override
    public int hashCode() {
        int result;
        if (readerUuid != null) {
            result = readerUuid.hashCode();
        } else {
            result = 0;
        }
        result += 6607;
        return result;
    }

    @Override
    public String toString() {
        return "Acme Bluetooth device with Reader UUID " + this.readerUuid;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Only sets the closed flag. It does not touch the connection or the buffer.
     */
    public void close() {
        this.closed = true;
    }

    public void setCallback(PluginInterface callback) {
        this.callback = callback;
    }

    public void setServiceUuid(UUID serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

}
