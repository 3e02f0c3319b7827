package app.keystore

/** Decides which BLE devices the SDK may open sessions with, and connects to them. */
interface Signer {
    fun canHandle(device: BleDevice): Boolean

    fun connectAsync(device: BleDevice)
}
