/*
 * Keeps one shared BLE connection per kind, a LegacyConnection for scan results without
 * manufacturer data and an SbapsSessionHandler otherwise, caches it in a concurrent map and tells
 * it to connect to the given device before returning it.
 */
package com.oblevex.justinmobile.obscured

import android.content.Context
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import java.util.concurrent.ConcurrentHashMap

internal object BleConnectionFactory {

    private val connections = ConcurrentHashMap<ConnectionType, BleConnection>()

    fun getConnection(
        context: Context,
        justinBleService: JustinBleService,
        justinBluetoothDevice: ScanResult2
    ): BleConnection {
        val connection = if (!justinBluetoothDevice.hasManufacturerData()) {
            // putIfAbsent keeps any instance already stored, so the object built here is only kept
            // on the first request of its kind; the lookup below reads whichever is stored.
            connections.putIfAbsent(
                ConnectionType.LEGACY,
                LegacyConnection(context, justinBleService, justinBluetoothDevice)
            )
            connections[ConnectionType.LEGACY]!!
        } else {
            connections.putIfAbsent(
                ConnectionType.BLUENET,
                SbapsSessionHandler(context, justinBleService, justinBluetoothDevice)
            )
            connections[ConnectionType.BLUENET]!!
        }
        connection.connect(justinBluetoothDevice)
        return connection
    }

    private enum class ConnectionType {
        LEGACY, BLUENET
    }
}
