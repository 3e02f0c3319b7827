package app.keystore

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile

/** Hands the GATT client callbacks of a connection on to its connector. */
class GattCallbackAdapter(private val connector: BaseGattConnector) : BluetoothGattCallback() {
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        connector.logConnectionState(newState)
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            connector.onConnected(gatt)
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            connector.onDisconnected(gatt)
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        connector.onGattStatusChanged(gatt, status)
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            connector.getClientSession()?.onMtuChanged(mtu)
        }
        gatt.discoverServices()
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        connector.onFrameReceived(gatt, characteristic, value)
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            connector.writeNext(gatt, characteristic)
        }
    }
}
