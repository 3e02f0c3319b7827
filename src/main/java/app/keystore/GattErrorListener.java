/*
 * Receives a failed GATT operation's ChunkException together with its gatt.
 */
package app.keystore;

import android.bluetooth.BluetoothGatt;

public interface GattErrorListener {
    void onGattError(BluetoothGatt gatt, ChunkException exception);
}
