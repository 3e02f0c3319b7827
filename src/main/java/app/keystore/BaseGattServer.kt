package app.keystore

/** The BLE peripheral's GATT server as the reader controller drives it. */
interface BaseGattServer {
    fun startScan()

    fun stopScan()

    fun pauseScan()

    fun setScanEnabled(enabled: Boolean)
}
