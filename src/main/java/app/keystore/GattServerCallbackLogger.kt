package app.keystore

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import org.slf4j.LoggerFactory

/** GATT server callbacks that log each event; the GATT server's callback handles them. */
open class GattServerCallbackLogger : BluetoothGattServerCallback() {
    private val logger = LoggerFactory.getLogger(GattServerCallbackLogger::class.java)

    override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
        logger.debug("connection state {} status {} of {}", newState, status, device.address)
    }

    override fun onServiceAdded(status: Int, service: BluetoothGattService) {
        logger.debug("service {} added, status {}", service.uuid, status)
    }

    override fun onCharacteristicWriteRequest(
        device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
        preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray
    ) {
        logger.debug("write request {} on {} from {}", requestId, characteristic.uuid, device.address)
    }

    override fun onDescriptorWriteRequest(
        device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
        preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray
    ) {
        logger.debug("descriptor write request {} on {} from {}", requestId, descriptor.uuid, device.address)
    }

    override fun onNotificationSent(device: BluetoothDevice, status: Int) {
        logger.debug("notification sent to {}, status {}", device.address, status)
    }
}
