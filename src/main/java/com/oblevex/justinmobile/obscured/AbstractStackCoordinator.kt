/*
 * Base class for the version-specific coordinators. It holds the context, the BLE service, the
 * shared ConnectionState, an optional broadcast receiver and the current digital key. The stop
 * method clears the running and connected flags and then unregisters the receiver. The enabled
 * flag can be read by anyone but set only by subclasses.
 */
package com.oblevex.justinmobile.obscured

import android.content.BroadcastReceiver
import android.content.Context
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.model.DigitalKey

abstract class AbstractStackCoordinator(
    protected var context: Context,
    protected var bleService: JustinBleService,
    protected var processStatus: ConnectionState
) : KeyHandler {
    protected var receiver: BroadcastReceiver? = null

    var enabled = true
        protected set
    protected var digitalKey: DigitalKey? = null


    open fun stop() {
        processStatus.running = false
        processStatus.connected = false
        unregisterReceiver()
    }

    /**
     * Unregister service connection receiver
     */
    protected fun unregisterReceiver(): Boolean {
        // Any exception is swallowed and reported as false, so calling this with no receiver
        // registered does no harm.
        return try {
            context.unregisterReceiver(receiver)
            true
        } catch (e: Exception) {
            false
        }
    }

}
