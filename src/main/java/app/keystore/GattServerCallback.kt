/*
 * Receives Bluetooth GATT server events and hands most of them to a GattServerManager by posting
 * runnables through a weakly held BleDeviceHandle, so the manager runs on that handle's thread and
 * gets nothing once the handle is collected. Write requests to characteristics and descriptors are
 * answered right away with a success response that echoes the written bytes. Responses go through
 * the server passed to setGattServer; until it is set, they are skipped. Service-added events go
 * straight to the optional listener instead of being posted.
 */
package app.keystore

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import java.lang.ref.WeakReference
import java.util.Arrays
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * GATT server callback.
 *
 * It listens to requests from the remote device and responds to them.
 *
 */
class GattServerCallback(
    handle: BleDeviceHandle,
    private val responder: GattServerManager,
    private val serviceAddedListener: ((Int, BluetoothGattService) -> Unit)? = null
) : GattServerCallbackLogger() {

    /**
     * Null until setGattServer is called, and sendResponse does nothing while it is null.
     */
    private var gattServer: BluetoothGattServer? = null
    private val logger: Logger = LoggerFactory.getLogger(GattServerCallback::class.java)!!
    /**
     * Weak, so this callback does not keep the handle alive; once it is cleared, every posted
     * event is dropped with no fallback.
     */
    private val callbackRef = WeakReference<BleDeviceHandle>(handle)

    override fun onCharacteristicWriteRequest(
        device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
        preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray
    ) {
        super.onCharacteristicWriteRequest(
            device,
            requestId,
            characteristic,
            preparedWrite,
            responseNeeded,
            offset,
            value
        )
        // The manager gets the data later on the handle's thread, so it may see it after the
        // response below has already been sent.
        callbackRef.get()?.post(object : Runnable {
            override fun run() {
                responder.onDataReceived(device, value)
            }
        })
        if (responseNeeded) {
            // The reply echoes the same bytes with status success and offset 0, whatever the
            // request's offset or prepared-write flag.
            sendResponse(device, requestId, value)
        }
    }

    override fun onConnectionStateChange(
        device: BluetoothDevice,
        status: Int,
        newState: Int
    ) {
        super.onConnectionStateChange(device, status, newState)
        callbackRef.get()?.post(object : Runnable {
            override fun run() {
                // Only connected and disconnected reach the manager; other states, such as
                // connecting, are ignored.
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> responder.connectDevice(device)
                    BluetoothProfile.STATE_DISCONNECTED -> responder.onDeviceDisconnected(device)
                }
            }
        })
    }

    override fun onDescriptorWriteRequest(
        device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
        preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray
    ) {
        super.onDescriptorWriteRequest(
            device,
            requestId,
            descriptor,
            preparedWrite,
            responseNeeded,
            offset,
            value
        )
        // Check if client subscribes this characteristic.
        if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, value)) {
            // Message is built but not logged.
            val message = DebugStrings.debugString(
                "",
                (XorKeyC.key() xor 0xb6197104.toInt()).toChar(),
                (CharKeyOne.key() xor 0xc160dc9b.toInt()).toChar()
            ) + device

            // Subscribing fires two manager calls in a fixed order inside one runnable:
            // onDescriptorWrite, then onDeviceConnected.
            callbackRef.get()?.post(object : Runnable {
                override fun run() {
                    responder.onDescriptorWrite(device, descriptor)
                    responder.onDeviceConnected(device)
                }
            })
        } else if (Arrays.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, value)) {
            // Check if client unsubscribes this characteristic.
            // Message is built but not logged.
            val message = DebugStrings.debugString(
                "",
                (XorKeyD.key() xor 0x478fad95).toChar(),
                (CharKeyProvider.key() xor 0xe2ad92d4.toInt()).toChar()
            ) + device
            // Any value other than the enable or disable notification value makes no manager call,
            // but it still gets a response below.
            callbackRef.get()?.post(object : Runnable {
                override fun run() {
                    responder.onUnsubscribe(device)
                }
            })
        }
        if (responseNeeded) {
            // The descriptor only keeps the written value when the client asked for a response.
            descriptor.setValue(value)
            sendResponse(device, requestId, value)
        }
    }

    /**
     * The MTU reaches the manager only through the posted runnable, so it is lost if the handle
     * has been collected.
     */
    override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
        callbackRef.get()?.post(object : Runnable {
            override fun run() {
                // Message is built but not logged.
                val message = DebugStrings.debugStringWithExtraKey(
                    "",
                    (CharKeyProvider.key() xor 0xe2ad9249.toInt()).toChar(),
                    (XorKeyC.key() xor 0xb61971fb.toInt()).toChar(),
                    (CharKeyProvider.key() xor 0xe2ad92d7.toInt()).toChar()
                ) + mtu
                responder.onMtuChanged(device, mtu)
            }
        })
    }

    override fun onNotificationSent(device: BluetoothDevice, status: Int) {
        super.onNotificationSent(device, status)
        callbackRef.get()?.post(object : Runnable {
            override fun run() {
                // Only successful notifications count as activity; failed ones are dropped without
                // a call.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    responder.onDeviceConnected(device)
                }
            }
        })
    }

    override fun onServiceAdded(status: Int, service: BluetoothGattService) {
        super.onServiceAdded(status, service)
        // Called directly on the callback thread, so it works even after the weak handle is
        // cleared.
        serviceAddedListener?.invoke(status, service)
    }

    private fun sendResponse(device: BluetoothDevice, requestId: Int, value: ByteArray) {
        gattServer?.sendResponse(
            device,
            requestId,
            BluetoothGatt.GATT_SUCCESS,
            0,
            value
          )
    }

    /**
     * Must be called before clients write with responses required; otherwise those requests get no
     * reply.
     */
    fun setGattServer(service: BluetoothGattServer) {
        gattServer = service
    }
}
