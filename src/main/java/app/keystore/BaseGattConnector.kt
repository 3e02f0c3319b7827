package app.keystore

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

/**
 * Base of the GATT clients: opens the connection to a reader on the device handle's thread, negotiates the MTU when
 * the parameters ask for it, and reports the session state to the listener.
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
        sessionState = SessionState.SUBSCRIBED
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
}
