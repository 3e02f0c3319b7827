/*
 * Holds two separate 256-byte arrays, one for received and one for outgoing data. Each has its own
 * lock, so calls on one side never block calls on the other. Writes copy the caller's bytes in at
 * an offset and set the valid length to where that write ends. Reads return copies clipped to that
 * length.
 */
package com.telmerex.mobile.sdk.bluetooth;

import java.util.Arrays;

public class DualBuffer {
    private final Object rxLock = new Object();
    private final Object txLock = new Object();
    private final byte[] rxData;
    private final byte[] txData;
    private int rxLength = 0;
    private int txLength = 0;

    public DualBuffer() {
        this.rxData = new byte[256];
        this.txData = new byte[256];
    }

    /**
     * Returns null when offset + length goes past 256. Otherwise it returns a copy clipped to the
     * valid length: with 10 valid bytes, readRxRange(0, 100) gives 10 bytes.
     */
    public byte[] readRxRange(int offset, int length) {
        synchronized (rxLock) {
            int end = offset + length;

            if (end > 256) {
                return null;
            }
            if (end > rxLength) {
                end = rxLength;
            }
            byte[] result = Arrays.copyOfRange(rxData, offset, end);

            return result;
        }
    }

    public byte[] readRx() {
        synchronized (rxLock) {
            // Taking rxLock again inside readRxRange works because Java monitors are reentrant.
            return readRxRange(0, rxLength);
        }
    }

    public boolean writeRx(int offset, byte[] data) {
        synchronized (rxLock) {
            if (data == null) {
                return false;
            }
            if (offset + data.length > 256) {
                return false;
            }
            // A negative offset passes the bound check but makes arraycopy throw; the catch turns
            // that into false.
            try {
                System.arraycopy(data, 0, rxData, offset, data.length);
                // The length becomes the end of this write even when it is shorter than before: 10
                // bytes at 0 followed by 2 bytes at 4 leave 6 valid bytes.
                rxLength = offset + data.length;

                return true;
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    public byte[] readTxRange(int offset, int length) {
        synchronized (txLock) {
            int end = offset + length;

            if (end > 256) {
                return null;
            }
            if (end > txLength) {
                end = txLength;
            }
            byte[] result = Arrays.copyOfRange(txData, offset, end);

            return result;
        }
    }

    public byte[] readTx() {
        synchronized (txLock) {
            return readTxRange(0, txLength);
        }
    }

    // Replaces the transmit data, writing from offset zero
    public boolean appendTx(byte[] data) {
        return writeTx(0, data);
    }

    public boolean writeTx(int offset, byte[] data) {
        synchronized (txLock) {
            if (data == null) {
                return false;
            }
            if (offset + data.length > 256) {
                return false;
            }
            try {
                System.arraycopy(data, 0, txData, offset, data.length);
                txLength = offset + data.length;

                return true;
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    public void clearTx() {
        synchronized (txLock) {
            // Only the length is reset; the old bytes stay in the array until they are
            // overwritten.
            txLength = 0;
        }
    }
}
