package app.keystore

/** Hears about the life of the BLE peripheral. */
interface BleConnectionListener {
    fun onStarting()

    fun onNfcCheck()

    fun onConnected()

    fun onScanStarted()

    fun onScanStopped()

    fun onStopped()
}
