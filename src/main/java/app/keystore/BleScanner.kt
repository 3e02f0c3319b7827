/*
 * Runs an Android Bluetooth LE scan filtered by the service UUIDs the device handle supplies, and
 * turns each result into a ScanRecordEntry. startScanning picks a ScanSettings scan mode from the
 * handle's ScanMode and the active flag, builds one filter per UUID, and keeps the ScanCallback so
 * stopScanning, release and reset can stop that scan. Each result is posted through
 * bleDeviceHandle as a Runnable. That Runnable adds an RSSI bonus from RSSI_TABLE, converts the
 * timestamp to milliseconds, then calls dispatch and notifyListener on the entry. onStart,
 * onResume and scan failures all lead to restartScan.
 */
package app.keystore

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid

import com.assaabloy.mobilekeys.api.ble.ScanMode

import java.util.Collections
import java.util.TreeMap

import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class BleScanner(
    context: Context,
    bleDeviceHandle: BleDeviceHandle,
    scannerListener: ScannerListener,
    scanEnvironment: ScanEnvironment
) : BaseScanner(context, bleDeviceHandle, scannerListener, scanEnvironment),
    SessionEvents {

    /**
     * Set by onStart and onResume and passed to scanModeCode, where it picks between the two
     * power-saving modes.
     */
    private var active = false
    /**
     * Holds the callback of the running scan so stopScanning can pass the same instance to
     * stopScan; it is null when no scan is running.
     */
    private var callback: ScanCallback? = null
    /**
     * The mode code of the last scan that started, which startScanning compares against to skip
     * restarting an unchanged scan.
     */
    private var lastScanMode = 0

    override fun onStart() {
        active = true
        restartScan()
    }

    override fun onStop() {
    }

    override fun onPause() {
    }

    override fun onResume() {
        active = true
        restartScan()
    }

    override fun canScan(): Boolean {
        return isSupported && !isScanning
    }

    val isActive: Boolean
        get() = active

    @Throws(SecurityException::class)
    override fun stopScanning(): Boolean {
        // The callback is cleared only after stopScan has run, so when no LE scanner is available
        // the reference is kept for a later attempt; the method returns true either way.
        if (this.callback != null) {
            val scanner = leScanner
            if (scanner != null) {
                scanner.stopScan(this.callback)
                this.callback = null
            }
        }
        return true
    }

    // Maps the configured scan mode to a ScanSettings scan mode value
    private fun scanModeCode(active: Boolean): Int {
        // The codes follow ScanSettings: 2 is low latency, 1 is balanced and 0 is low power. For
        // example, OPTIMIZE_POWER_CONSUMPTION gives 1 while active and 0 otherwise. A null or any
        // other mode falls through to the exception.
        val scanMode = deviceHandle.scanMode()
        if (scanMode != null) {
            when (scanMode) {
                ScanMode.OPTIMIZE_PERFORMANCE -> return 2
                ScanMode.OPTIMIZE_POWER_CONSUMPTION -> return if (active) 1 else 0
                else -> {
                }
            }
        }
        throw UnsupportedOperationException(
            StringDecoder2.decode(
                "",
                (CharKeySourceC.keyC() xor 0xc160dc06.toInt()).toChar(),
                (CharKeySourceB.keyB() xor 0x478fad3e).toChar(),
                (CharKeySourceC.keyC() xor 0xc160dc9d.toInt()).toChar()
            )
        )
    }

    private val leScanner: BluetoothLeScanner?
        get() {
            val adapter: BluetoothAdapter = bluetoothAdapter
            return adapter.bluetoothLeScanner
        }

    /**
     * A report delay of 0 asks Android to deliver each result as soon as it is found rather than
     * in batches; subclasses may override this.
     */
    open fun settingsBuilder(scanMode: Int): ScanSettings.Builder {
        return ScanSettings.Builder()
            .setScanMode(scanMode)
            .setReportDelay(0)
    }

    override fun release() {
        stopScanning()
    }

    override fun startScanning(): Boolean {
        try {
            val code = scanModeCode(active)
            // A scan already running with the same mode code is left alone and false is returned,
            // so repeated calls do not restart it.
            if (isScanning) {
                val lastMode = lastScanMode
                if (code == lastMode) {
                    lastMode
                    return false
                }
            }
            val scanner = leScanner
            if (scanner != null) {
                val codeFilters = deviceHandle.lockServiceCodeUuids()
                codeFilters.keys
                // One builder is reused for every UUID; each build() snapshots it after
                // setServiceUuid, so each filter carries its own service UUID plus any settings
                // the handle's builder already had.
                val scanSettingsBuilder = deviceHandle.scanFilterBuilder() ?: ScanFilter.Builder()
                val filterBuilder = ArrayList<ScanFilter>(codeFilters.values.size)
                for (uuidPair in codeFilters.values) {
                    filterBuilder.add(scanSettingsBuilder.setServiceUuid(ParcelUuid(uuidPair.serviceUuid)).build())
                }

                // Settings from the device handle take precedence; settingsBuilder is only used
                // when the handle returns null.
                val scanSettings = deviceHandle.scanSettings()
                val scanCallback = BatchCallback()
                // Stored before startScan so a later stopScanning can reach this scan.
                callback = scanCallback
                scanner.startScan(
                    filterBuilder,
                    scanSettings ?: settingsBuilder(code).build(),
                    scanCallback
                )
                lastScanMode = code
                return true
            }
            return false
        } catch (e: SecurityException) {
           e.message
        } catch (e: Exception) {
            e.message
        }
        // Reached only after a caught exception; any failure reports that no scan started.
        return false
    }

    val currentScanMode: Int
        get() = lastScanMode

    override fun reset() {
        stopScanning()
    }

    inner class BatchCallback : ScanCallback() {
        override fun onBatchScanResults(list: MutableList<ScanResult>) {
            val logger = LOGGER
            list.size
            // Sorts the list in place by ascending RSSI, so the weakest signals are posted first.
            Collections.sort(list, RSSI_COMPARATOR)
            for (result in list) {
                bleDeviceHandle.post(object : Runnable {
                    override fun run() {
                        try {
                            val device = result.device
                            val address = device.address
                            // For example, an RSSI of -50 gets lookup(-50) = 7, giving an adjusted
                            // value of -43.
                            val adjustedRssi = result.rssi + lookup(result.rssi)
                            val bytes = result.scanRecord!!.bytes
                            // Divides the nanosecond timestamp by 1,000,000, so the value passed
                            // on is in milliseconds: 5,000,000,000 ns becomes 5000.
                            val timestampNanos = result.timestampNanos / 1_000_000

                            val scanRecordEntry = ScanRecordEntry.create(address, adjustedRssi, bytes, timestampNanos)
                            dispatch(scanRecordEntry)
                            scanRecordEntry.notifyListener()
                        } catch (securityException: SecurityException) {
                            val logger = LOGGER
                             securityException.message
                        }
                    }
                })
            }
        }

        override fun onScanFailed(errorCode: Int) {
            val logger = LOGGER
           errorCode
            // Any scan failure triggers a fresh start rather than being reported further.
            restartScan()
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            bleDeviceHandle.post(object : Runnable {
                override fun run() {
                    try {
                        val device = result.device
                        val lookup = lookup(result.rssi)

                        val address = device.address
                        val adjustedRssi = result.rssi + lookup
                        val bytes =  result.scanRecord!!.bytes
                        val timestampNanos = result.timestampNanos / 1_000_000

                        val scanRecordEntry = ScanRecordEntry.create(address, adjustedRssi, bytes, timestampNanos)
                        dispatch(scanRecordEntry)
                        scanRecordEntry.notifyListener()
                    } catch (securityException: SecurityException) {
                        val logger = LOGGER
                        securityException.message
                    }
                }
            })
        }
    }

    companion object {

        // RSSI lower bounds mapped to the bonus added to a result's reported RSSI
        private val RSSI_TABLE = TreeMap<Int, Int>().apply {
            // Each key is a lower bound, and stronger signals get larger bonuses, from 10 down to
            // 0 in steps of 3 dB.
            put(-43, 10)
            put(-46, 9)
            put(-49, 8)
            put(-52, 7)
            put(-55, 6)
            put(-58, 5)
            put(-61, 4)
            put(-64, 3)
            put(-67, 2)
            put(-70, 1)
            put(Int.MIN_VALUE, 0)
        }

        private val LOGGER: Logger =
            LoggerFactory.getLogger(BleScanner::class.java)

        /**
         * Orders results by ascending RSSI; RSSI values are small, so the subtraction stays within
         * Int range.
         */
        private val RSSI_COMPARATOR = Comparator<ScanResult> { scanResult1, scanResult2 ->
            scanResult1.rssi - scanResult2.rssi
        }

        fun lookup(rssi: Int): Int {
            // lowerEntry takes the largest key strictly below rssi. So -43 itself maps to 9
            // through key -46, while -40 maps to 10. Anything at -70 or below falls to the
            // Int.MIN_VALUE entry and gets 0.
            return RSSI_TABLE.lowerEntry(rssi).value
        }
    }
}
