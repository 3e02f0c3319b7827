/*
 * Opens a GATT connection to a device and then calls a no-argument method on the returned
 * BluetoothGatt by reflection, ignoring any error. It extends BaseGattConnector, reports that
 * service rediscovery is never needed, and leaves the status-change hook empty.
 */
package app.keystore

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class GattConnector(
    context: Context,
    serviceConfig: BleDeviceHandle,
    uuidPairMap: Map<Int, UuidPair>,
    connectionParams: BleConnectionParameters,
    connectionOptions: ConnectionPolicy,
    connectionPolicy: ConnectionPolicy.Listener
) : BaseGattConnector(context, serviceConfig, uuidPairMap, connectionParams, connectionOptions, connectionPolicy) {

    private val logger: Logger = LoggerFactory.getLogger(GattConnector::class.java)

    // Reflectively calls a method on the GATT instance; any failure is ignored.
    private fun invokeHiddenGattMethod(gatt: BluetoothGatt) {
        val gattClass = gatt.javaClass
        // CallDecoder builds the method name at runtime from two masked characters. getMethod with
        // no parameter types only finds a public method that takes no arguments.
        val methodName = CallDecoder.decode(
            "",
            (MaskTableAlpha.mask() xor 0xb619715c.toInt()).toChar(),
            (MaskTableBeta.mask() xor 0x478fad16).toChar()
        )
        try {
            gattClass.getMethod(methodName).invoke(gatt)
        } catch (e: Exception) {
        }
    }

    override fun needsServiceRediscovery(gatt: BluetoothGatt): Boolean = false

    override fun openGattConnection(device: BluetoothDevice, gattCallback: GattCallbackAdapter): BluetoothGatt {
        // autoConnect comes from the options policy, and this three-argument connectGatt leaves
        // the choice of transport to the platform.
        val gatt = device.connectGatt(context, options.autoConnect(), gattCallback)
        // The reflective call is tried before the gatt is returned, so the caller always gets an
        // object on which it has already been attempted.
        invokeHiddenGattMethod(gatt)
        return gatt
    }

    override fun logConnectionState(state: Int) {
        val message = CallDecoder.decode(
            "",
            (MaskTableGamma.mask() xor 0xe2ad929d.toInt()).toChar(),
            (MaskTableAlpha.mask() xor 0xb6197165.toInt()).toChar()
        ) + state + ""
    }

    override fun onGattStatusChanged(gatt: BluetoothGatt, status: Int) {
    }
}
