/*
 * Performs Android BLE scanning for BleScanner. startScanning asks the adapter's LE scanner for
 * low-latency scans with an empty filter list, so advertisers are not filtered, and stopScanning
 * ends the scan. Every single or batched result goes to handleScanResult with its RSSI, device and
 * raw advertisement bytes. A scan failure is logged and handed to handleScanFailure.
 */
package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context

import com.oblevex.justinmobile.sdk.common.OpenForTesting
import com.oblevex.justinmobile.sdk.common.TechnologyVersion
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

@OpenForTesting
internal class NativeBleScanner @Throws(JustinException::class) constructor(
    context: Context,
    technologyVersion: TechnologyVersion,
    bluetoothManager: BluetoothManager,
    blePermissionUtils: BlePermissionChecker,
) : BleScanner(context, technologyVersion, bluetoothManager, blePermissionUtils) {
    
    private val logger: ILogger = LoggerFactory.getLogger(NativeBleScanner::class.java)
    
    override fun startScanning() {
        // When the adapter or its LE scanner is null, the ?. calls make starting a no-op.
        val bleScanner = bluetoothAdapter?.bluetoothLeScanner
        val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        val scanFilters = ArrayList<ScanFilter>()
        
        // Post Lollipop
        logger.debug("Starting post Lollipop scanning...")
        bleScanner?.startScan(scanFilters, scanSettings, scanCallback)
    }
    
    override fun stopScanning() {
        logger.debug("====== STOPPING Bluetooth Low Energy SCANNING ======")
        bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
    }
    
    /**
     * Kept as one fixed instance, because Android's stopScan only stops a scan started with that
     * same callback object.
     */
    val scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            processResult(result)
        }
        
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            for (result in results) {
                processResult(result)
            }
        }
        
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            logger.error("Scan failed with error code: $errorCode")
            handleScanFailure()
        }
        
        private fun processResult(result: ScanResult) {
            val rssi = result.rssi
            val device = result.device
            val scanRecord = result.scanRecord
            // Results without a scan record or its bytes are dropped before reaching
            // handleScanResult.
            if (scanRecord == null || scanRecord.bytes == null) {
                return
            }
            handleScanResult(rssi, device, scanRecord.bytes)
        }
    }
    
}
