package com.oblevex.justinmobile.sdk.ble

import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.oblevex.justinmobile.obscured.bytesToHexString
import java.util.UUID

/**
 * Bound service holding the GATT connection with a lock. It reports the GATT events as broadcasts to the
 * app's own receivers: com.oblevex.bluetooth.ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED,
 * ACTION_GATT_SERVICES_DISCOVERED, ACTION_GATT_WROTE_DESCRIPTOR, ACTION_DATA_WRITE_FINISHED and
 * ACTION_DATA_AVAILABLE (value read or notified, as hex in EXTRA_DATA).
 */
@Suppress("DEPRECATION")
open class JustinBleService : Service() {

    inner class LocalBinder : Binder() {
        val service: JustinBleService
            get() = this@JustinBleService
    }

    private val binder = LocalBinder()
    private var bluetoothGatt: BluetoothGatt? = null

    override fun onBind(intent: Intent): IBinder = binder

    override fun onUnbind(intent: Intent): Boolean {
        close()
        return super.onUnbind(intent)
    }

    /** Connects to the lock at [address]. */
    open fun connect(address: String): Boolean {
        val adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter ?: return false
        val device = try {
            adapter.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
            return false
        }
        close()
        bluetoothGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        return bluetoothGatt != null
    }

    open fun disconnect() {
        bluetoothGatt?.disconnect()
    }

    open fun close() {
        bluetoothGatt?.close()
        bluetoothGatt = null
    }

    /** The services the lock offers, null before they are discovered. */
    open val supportedGattServices: List<BluetoothGattService>?
        get() = bluetoothGatt?.services

    open fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean =
        bluetoothGatt?.readCharacteristic(characteristic) == true

    open fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean =
        bluetoothGatt?.writeCharacteristic(characteristic) == true

    open fun enableCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enabled: Boolean): Boolean =
        subscribe(characteristic, enabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)

    open fun enableCharacteristicIndication(characteristic: BluetoothGattCharacteristic, enabled: Boolean): Boolean =
        subscribe(characteristic, enabled, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)

    private fun subscribe(characteristic: BluetoothGattCharacteristic, enabled: Boolean, value: ByteArray): Boolean {
        val gatt = bluetoothGatt ?: return false
        if (!gatt.setCharacteristicNotification(characteristic, enabled)) return false
        val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG) ?: return false
        descriptor.value = if (enabled) value else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        return gatt.writeDescriptor(descriptor)
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED)
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(ACTION_GATT_DISCONNECTED)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcast(ACTION_GATT_SERVICES_DISCOVERED)
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcast(ACTION_DATA_AVAILABLE, characteristic.value)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            broadcast(ACTION_DATA_AVAILABLE, characteristic.value)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            broadcast(ACTION_DATA_WRITE_FINISHED)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            broadcast(ACTION_GATT_WROTE_DESCRIPTOR)
        }
    }

    private fun broadcast(action: String, value: ByteArray? = null) {
        val intent = Intent(action).setPackage(packageName)
        if (value != null) intent.putExtra(EXTRA_DATA, value.bytesToHexString())
        sendBroadcast(intent)
    }

    companion object {
        const val ACTION_GATT_CONNECTED = "com.oblevex.bluetooth.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_SERVICES_DISCOVERED = "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED"
        const val ACTION_GATT_WROTE_DESCRIPTOR = "com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR"
        const val ACTION_DATA_AVAILABLE = "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE"
        const val ACTION_DATA_WRITE_FINISHED = "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED"
        const val EXTRA_DATA = "com.oblevex.bluetooth.EXTRA_DATA"

        private val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
    }
}
