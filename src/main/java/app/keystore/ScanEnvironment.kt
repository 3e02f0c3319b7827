package app.keystore

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.ScanMode
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

/** The scan settings that scanners and advertisers work with. */
interface ScanEnvironment {
    fun bluetoothMode(): BluetoothMode

    fun rssiSensitivity(): RssiSensitivity

    fun scanMode(): ScanMode?

    fun lockServiceCodeUuids(): Map<Int, UuidPair>

    fun scanFilterBuilder(): ScanFilter.Builder? = null

    fun scanSettings(): ScanSettings? = null

    fun scanTimeout(): Long

    fun scanCleanupInterval(): Long

    fun defaultAdvertisementVendorData(): ByteArray?

    /** The settings of an application's scan configuration. */
    class Of(private val configuration: ScanConfiguration) : ScanEnvironment {
        override fun bluetoothMode(): BluetoothMode = configuration.bluetoothMode()

        override fun rssiSensitivity(): RssiSensitivity = configuration.rssiSensitivity()

        override fun scanMode(): ScanMode? = configuration.scanMode()

        override fun lockServiceCodeUuids(): Map<Int, UuidPair> = configuration.lockServiceCodeUuids()

        override fun scanTimeout(): Long = SCAN_TIMEOUT_MS

        override fun scanCleanupInterval(): Long = CLEANUP_INTERVAL_MS

        override fun defaultAdvertisementVendorData(): ByteArray? = null
    }

    companion object {
        const val SCAN_TIMEOUT_MS = 10_000L
        const val CLEANUP_INTERVAL_MS = 5_000L
    }
}
