package app.keystore

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

/**
 * Base of the GATT clients: opens the connection to a reader on the device handle's thread, negotiates the MTU when
 * the parameters ask for it, and reports the session state to the listener. Once subscribed to the reader's
 * characteristic, the reader's frames (notifications) go to the client session and its answers are written back.
 */
abstract class BaseGattConnector(
    protected val context: Context,
    protected val deviceHandle: BleDeviceHandle,
    protected val uuidMap: Map<Int, UuidPair>,
    protected val connectionParams: BleConnectionParameters,
    protected val options: ConnectionPolicy,
    private val listener: ConnectionPolicy.Listener
) {
    private var gatt: BluetoothGatt? = null
    private var clientSession: ClientSession? = null

    var sessionState: SessionState = SessionState.CLOSED
        set(value) {
            field = value
            listener.onSessionStateChanged(value)
        }

    /** True when service discovery waits for another request (an MTU update) to finish first. */
    open fun needsServiceRediscovery(gatt: BluetoothGatt): Boolean = false

    abstract fun openGattConnection(device: BluetoothDevice, gattCallback: GattCallbackAdapter): BluetoothGatt?

    open fun logConnectionState(state: Int) {
        getClientSession()?.connectionState = state
    }

    /** The services of the reader were discovered; connectors may tune the connection then. */
    open fun onGattStatusChanged(gatt: BluetoothGatt, status: Int) {
        val characteristic = uuidMap.values.firstNotNullOfOrNull {
            gatt.getService(it.serviceUuid)?.getCharacteristic(it.characteristicUuid)
        } ?: return disconnect()
        gatt.setCharacteristicNotification(characteristic, true)
        val cccd = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG) ?: return disconnect()
        gatt.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        sessionState = SessionState.SUBSCRIBED
    }

    /** A frame from the reader: the session takes it, and its next frame (if any) is written back. */
    fun onFrameReceived(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, frame: ByteArray) {
        sessionState = SessionState.RECEIVE
        clientSession?.onDataReceived(frame)
        writeNext(gatt, characteristic)
    }

    fun writeNext(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        val frame = clientSession?.nextPayload() ?: return
        sessionState = SessionState.TRANSMIT
        gatt.writeCharacteristic(characteristic, frame, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
    }

    fun getClientSession(): ClientSession? = clientSession

    fun connect(device: BluetoothDevice, session: ClientSession) {
        deviceHandle.post(Runnable {
            clientSession = session
            gatt = openGattConnection(device, GattCallbackAdapter(this))
        })
    }

    fun disconnect() {
        deviceHandle.post(Runnable {
            gatt?.disconnect()
            gatt?.close()
            gatt = null
            clientSession?.close()
            clientSession = null
            sessionState = SessionState.CLOSED
        })
    }

    fun onConnected(gatt: BluetoothGatt) {
        sessionState = SessionState.CONNECTED
        if (!needsServiceRediscovery(gatt)) {
            gatt.discoverServices()
        }
    }

    fun onDisconnected(gatt: BluetoothGatt) {
        gatt.close()
        this.gatt = null
        sessionState = SessionState.DISCONNECTED
    }

    companion object {
        /** The client characteristic configuration descriptor that turns notifications on (Bluetooth core spec). */
        val CLIENT_CHARACTERISTIC_CONFIG: java.util.UUID = java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
