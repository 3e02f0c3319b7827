/*
 * Extends GattConnector to drive a BLE session's setup: each override records the step in
 * sessionState before issuing the matching BluetoothGatt request, so the state is in place when
 * Android's asynchronous callback arrives. Connection opening and MTU negotiation take their
 * settings from connectionParams, and connection-state changes are copied into the client session.
 */
package app.keystore

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.util.GattErrors
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class LoggingGattConnector(
    context: Context,
    serviceConfig: BleDeviceHandle,
    characteristicsByIdentifier: Map<Int, UuidPair>,
    connectionParams: BleConnectionParameters,
    scanResult: ConnectionPolicy,
    callbacks: ConnectionPolicy.Listener
) : GattConnector(context, serviceConfig, characteristicsByIdentifier, connectionParams, scanResult, callbacks) {
    private val logger: Logger = LoggerFactory.getLogger(LoggingGattConnector::class.java)!!

    override fun onGattStatusChanged(gatt: BluetoothGatt, status: Int) {
        // A status of -1 skips the request; any other value is passed unchanged as the connection
        // priority.
        if (status != -1) {
            val newState = SessionState.REQUEST_CONNECTION_PRIORITY
            val priority = status
            val priorityText = GattErrors.connectionPriorityToString(status)
            sessionState = newState
            gatt.requestConnectionPriority(priority)
        }
    }

    override fun needsServiceRediscovery(gatt: BluetoothGatt): Boolean {
        if (connectionParams.shouldNegotiateMtu()) {
            val newState: SessionState = SessionState.REQUESTING_MTU_UPDATE
            // 517 bytes is the largest ATT MTU that Bluetooth LE permits.
            val suggestedMtu = 517

            sessionState = newState
            // The caller gets requestMtu's own result, which tells whether the stack accepted the
            // request.
            return gatt.requestMtu(suggestedMtu);
        }

        return false
    }

    override fun logConnectionState(newState: Int) {
        // With no client session, the new state is dropped.
        getClientSession()?.connectionState = newState
    }

    override fun openGattConnection(
        device: BluetoothDevice,
        gattCallbackAdapter: GattCallbackAdapter,
    ): BluetoothGatt {
        return device.connectGatt(context, connectionParams.autoConnect(), gattCallbackAdapter)
    }
}
