package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattDescriptor;

/**
 * Callback for the result of a descriptor operation.
 */
interface DescriptorCallback {
    /**
     * Called with the result of a descriptor operation
     * @param peripheral The UUPeripheral of the descriptor
     * @param gattDescriptor The BluetoothGattDescriptor
     * @param errorInfo The error info.
     */
    void onDescriptorResult(UUPeripheral peripheral, BluetoothGattDescriptor gattDescriptor, ErrorInfo errorInfo);

}
