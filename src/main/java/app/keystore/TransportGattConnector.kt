/*
 * Opens GATT connections the same way as the base connector, but passes the transport flags from
 * the connection options to the four-argument connectGatt. This lets the configured policy choose
 * the Bluetooth transport instead of the platform default.
 */
package app.keystore

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

open class TransportGattConnector(
    context: Context,
    serviceConfig: BleDeviceHandle,
    uuidMap: Map<Int, UuidPair>,
    connectionParams: BleConnectionParameters,
    connectionOptions: ConnectionPolicy,
    connectionPolicy: ConnectionPolicy.Listener
) : BaseGattConnector(context, serviceConfig, uuidMap, connectionParams, connectionOptions, connectionPolicy) {

    override fun openGattConnection(device: BluetoothDevice, gattCallback: GattCallbackAdapter): BluetoothGatt =
        device.connectGatt(
            context,
            options.autoConnect(),
            gattCallback,
            options.transportFlags()
        )
}
