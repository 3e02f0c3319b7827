package app.keystore

import android.bluetooth.BluetoothManager
import android.content.Context

/**
 * Base of the GATT server of the BLE peripheral: serves the configured channels on the device handle's thread and
 * reports sessions to the session controller.
 */
abstract class ScanSessionHandler(
    protected val deviceHandle: BleDeviceHandle,
    protected val context: Context,
    protected val sessionController: SessionController,
    protected val settings: AdvertiseConfig
) : BaseGattServer {
    protected val bluetoothManager: BluetoothManager
        get() = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    abstract fun startServer(): Boolean

    abstract fun stopServer(): Boolean

    abstract fun disconnect(resetConnection: Boolean)

    abstract fun sendNotification(str: String, bArr: ByteArray): Boolean

    /** Ends the client session and restarts the server for the next client. */
    protected fun closeSession() {
        deviceHandle.post(Runnable {
            stopServer()
            startServer()
        })
    }

    override fun startScan() {
        deviceHandle.post(Runnable { startServer() })
    }

    override fun stopScan() {
        deviceHandle.post(Runnable { stopServer() })
    }

    override fun pauseScan() {
        deviceHandle.post(Runnable { disconnect(false) })
    }

    override fun setScanEnabled(enabled: Boolean) {
        if (enabled) startScan() else stopScan()
    }
}
