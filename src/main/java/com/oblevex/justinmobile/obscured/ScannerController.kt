/*
 * Creates and keeps one BLE scanner. startScan builds a native scanner from the system Bluetooth
 * manager and a fresh permission checker, starts it, and only then stores it, so stopScanning and
 * pauseScanning reach it afterwards. Before any start, those two calls do nothing.
 */
package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothManager
import android.content.Context
import com.oblevex.justinmobile.sdk.common.TechnologyVersion
import com.oblevex.justinmobile.sdk.exceptions.JustinException

internal open class ScannerController(private val context: Context) {
    private var scanner: BleScanner? = null

    public fun getScanner(): BleScanner? = scanner

    public fun stopScanning() {
        scanner?.stop()
    }

    public open fun createScanPlatform(): BlePermissionChecker {
        return BlePermissionChecker(context)
    }

    public open fun getContext(): Context = context

    public fun pauseScanning() {
        scanner?.pause()
    }

    /**
     * If start throws, the field keeps its previous scanner. Context and platform come through the
     * open getters, so a subclass can replace both.
     */
    @Throws(JustinException::class)
    public fun startScan(technologyVersion: TechnologyVersion, scanInterval: Int, callback: ScanCallback2) {

        val bluetoothManager = getContext().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val scanner: BleScanner = NativeBleScanner(getContext(), technologyVersion, bluetoothManager, createScanPlatform())

        scanner.start(scanInterval, callback)
        this.scanner = scanner
    }

    public interface ScanCallback2 {
        public fun onDeviceFound(justinDevice: ScanResult2)
        public fun onScanError(justinException: JustinException)
    }
}
