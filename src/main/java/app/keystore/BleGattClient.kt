/*
 * Subclasses TransportGattConnector, passes every constructor argument straight to it, and adds
 * only the step that opens a GATT connection to a given device.
 */
package app.keystore

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

class BleGattClient(
    context: Context,
    deviceHandle: BleDeviceHandle,
    handles: Map<Int, UuidPair>,
    connectionParams: BleConnectionParameters,
    connectionOptions: ConnectionPolicy,
    listener: ConnectionPolicy.Listener,
) : TransportGattConnector(context, deviceHandle, handles, connectionParams, connectionOptions, listener) {

    /**
     * Uses the five-argument connectGatt, which needs Android API 26 or later, and reads
     * autoConnect, transport and PHY flags from the inherited options instead of the constructor
     * arguments.
     */
    override fun openGattConnection(device: BluetoothDevice, callback: GattCallbackAdapter): BluetoothGatt =
        device.connectGatt(context, options.autoConnect(), callback, options.transportFlags(), options.physicalFlags())
}
