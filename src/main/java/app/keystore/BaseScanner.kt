package app.keystore

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context

/** Base of the BLE scanners: runs scans on the device handle's thread and hands records to the listener. */
abstract class BaseScanner(
    protected val context: Context,
    protected val bleDeviceHandle: BleDeviceHandle,
    private val scannerListener: ScannerListener,
    protected val deviceHandle: ScanEnvironment
) {
    private var scanning = false

    protected val bluetoothAdapter: BluetoothAdapter
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    val isSupported: Boolean
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter?.isEnabled == true

    val isScanning: Boolean
        get() = scanning

    abstract fun canScan(): Boolean

    abstract fun startScanning(): Boolean

    abstract fun stopScanning(): Boolean

    abstract fun release()

    abstract fun reset()

    /** Stops a running scan and starts one with the current settings. */
    fun restartScan() {
        bleDeviceHandle.post(Runnable {
            if (scanning) {
                stopScanning()
                scanning = false
            }
            if (canScan()) {
                scanning = startScanning()
            }
        })
    }

    protected fun dispatch(entry: ScanRecordEntry) {
        scannerListener.onScanRecord(entry)
    }
}
