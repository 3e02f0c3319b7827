package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.oblevex.justinmobile.sdk.common.TechnologyVersion
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import java.util.UUID

/**
 * Scans for locks: a legacy lock advertises the JustIN service UUID, a BLUEnet lock a Salto manufacturer frame
 * ([TechnologyVersion.V2] only). Every scan interval the nearest acceptable lock (lowest path loss) found so far
 * is reported.
 */
internal abstract class BleScanner @Throws(JustinException::class) constructor(
    protected val context: Context,
    private val technologyVersion: TechnologyVersion,
    bluetoothManager: BluetoothManager,
    blePermissionUtils: BlePermissionChecker,
) {
    protected val bluetoothAdapter: BluetoothAdapter? = bluetoothManager.adapter
    private val devices = DeviceListAdapter()
    private val handler = Handler(Looper.getMainLooper())
    private var callback: ScannerController.ScanCallback2? = null
    private var scanInterval = 0
    private var scanning = false
    private val reportTask = Runnable { reportNearest() }

    init {
        if (!blePermissionUtils.isBleAvailable()) throw JustinException(403)
        blePermissionUtils.getPermissionError()?.let { throw it }
    }

    protected abstract fun startScanning()

    protected abstract fun stopScanning()

    fun start(scanInterval: Int, callback: ScannerController.ScanCallback2) {
        this.callback = callback
        this.scanInterval = scanInterval
        devices.clearDevices()
        scanning = true
        startScanning()
        handler.postDelayed(reportTask, scanInterval.toLong())
    }

    fun pause() {
        if (!scanning) return
        scanning = false
        handler.removeCallbacks(reportTask)
        stopScanning()
    }

    fun stop() {
        pause()
        callback = null
        devices.clearDevices()
    }

    protected fun handleScanResult(rssi: Int, device: BluetoothDevice, scanRecord: ByteArray) {
        if (!scanning) return
        val records = AdvertisingRecord.parseRecords(scanRecord)
        val frame = records[AdvertisingRecord.MANUFACTURER_DATA]
            ?.let { AdvertisingRecord.parseManufacturerData(it) }
            ?.takeIf { it.isHeaderValid() }
        val legacy = records[AdvertisingRecord.COMPLETE_UUID128]
            ?.let { AdvertisingRecord.getReversedUuid(it) }
            ?.contentEquals(SERVICE_UUID_BYTES) == true
        if (frame == null && !legacy) return
        if (frame != null && technologyVersion == TechnologyVersion.V1) return
        val txPower = records[AdvertisingRecord.TX_POWER_LEVEL]?.let { AdvertisingRecord.getTxPowerLevel(it) } ?: 0
        val result = ScanResult2(device, txPower - rssi, frame)
        if (result.isAcceptable()) {
            devices.addOrUpdateDevice(result)
        }
    }

    protected fun handleScanFailure() {
        val cb = callback
        stop()
        cb?.onScanError(JustinException(408))
    }

    private fun reportNearest() {
        val nearest = devices.getMinDevice()
        if (nearest == null) {
            handler.postDelayed(reportTask, scanInterval.toLong())
            return
        }
        val cb = callback
        pause()
        devices.clearDevices()
        cb?.onDeviceFound(nearest)
    }

    companion object {
        /** Service advertised by legacy locks; its characteristics are B6E60002 (read) and B6E60003 (write). */
        val SERVICE_UUID: UUID = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17")

        private val SERVICE_UUID_BYTES: ByteArray = java.nio.ByteBuffer.allocate(16)
            .putLong(SERVICE_UUID.mostSignificantBits)
            .putLong(SERVICE_UUID.leastSignificantBits)
            .array()
    }
}
