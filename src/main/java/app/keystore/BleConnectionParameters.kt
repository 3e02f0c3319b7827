package app.keystore

/** Timings and flags of a BLE connection to a reader. */
interface BleConnectionParameters {
    fun autoConnect(): Boolean

    fun getApduFragmentTimeout(): Int

    fun getApduTimeout(): Int

    fun getConnectionPriority(): Int

    fun getConnectionTimeout(): Int

    fun getDisconnectionTimeout(): Int

    fun getEotPayload(): ByteArray

    fun physicalFlags(): Int

    fun shouldNegotiateMtu(): Boolean

    fun transportFlags(): Int

    fun getRetryInterval(): Long
}
