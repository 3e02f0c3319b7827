/*
 * Maps a device protocol version string to its stack coordinator and supplies the intent filter
 * that coordinators register for BLE broadcasts. The isSupportedVersion check ignores case, but
 * createStack compares strings exactly. So "0100" yields DigitalKeyBleProcess, "0200" yields
 * StackCoordinatorV0200, and any other string yields null.
 */
package com.oblevex.justinmobile.obscured

import android.content.Context
import android.content.IntentFilter
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

object StackFactory {
    const val VERSION_0100 = "0100"
    const val VERSION_0200 = "0200"

    private val logger = LoggerFactory.getLogger(StackFactory::class.java)

    /**
     * These are the only versions isSupportedVersion accepts.
     */
    private val SUPPORTED_VERSIONS = arrayOf(VERSION_0100, VERSION_0200)

    /**
     * checks if a certain version is supported by the sdk. the supported versions are listed in SUPPORTED_VERSIONS
     * @param deviceVersion
     * @return true if deviceVersion is supported
     */
    fun isSupportedVersion(deviceVersion: String): Boolean {
        return SUPPORTED_VERSIONS.any { it.equals(deviceVersion, ignoreCase = true) }
    }

    /**
     * Return the stack for the specific version involved
     * @param version the device version
     * @return null if nonexistent stack
     */
    fun createStack(
        version: String,
        context: Context,
        justinBleService: JustinBleService,
        processCallback: ProcessCallback,
        justinProcessStatus: ConnectionState
    ): AbstractStackCoordinator? {

        // An exact, case-sensitive match against the version constant.
        if (version == VERSION_0100) {
            logger.debug("Acme Bluetooth version 0100")
            return DigitalKeyBleProcess(
                context,
                justinBleService,
                processCallback,
                justinProcessStatus
            )
        }

        if (version == VERSION_0200) {
            logger.debug("Acme Bluetooth version 0200")
            return StackCoordinatorV0200(
                context,
                justinBleService,
                processCallback,
                justinProcessStatus
            )
        }

        // Unknown versions give null, which callers must handle before using the coordinator.
        return null
    }

    /**
     * Builds a new filter with six actions on each call. StackCoordinatorV0200 acts on five of
     * them and ignores ACTION_GATT_SERVICES_DISCOVERED.
     */
    fun createIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_GATT_CONNECTED")
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED")
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED")
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR")
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_DATA_AVAILABLE")
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED")
        return intentFilter
    }
}
