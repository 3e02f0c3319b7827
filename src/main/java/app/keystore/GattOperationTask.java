/*
 * Wraps a GATT operation as a Runnable: subclasses implement performGattOperation, and run passes
 * any ChunkException to the error listener instead of throwing it.
 */
package app.keystore;

import android.bluetooth.BluetoothGatt;

/**
 * Runs a GATT operation and reports failures to the error listener
 */
public abstract class GattOperationTask implements Runnable {
    private final GattErrorListener errorListener;
    private final BluetoothGatt gatt;

    public GattOperationTask(BluetoothGatt gatt, GattErrorListener errorListener) {
        this.errorListener = errorListener;
        this.gatt = gatt;
    }

    public abstract void performGattOperation(BluetoothGatt gatt) throws ChunkException;

    @Override
    public void run() {
        // Only ChunkException is caught; other exceptions still propagate out of run.
        try {
            this.performGattOperation(this.gatt);
        } catch (ChunkException e) {
            this.errorListener.onGattError(this.gatt, e);
        }
    }
}
