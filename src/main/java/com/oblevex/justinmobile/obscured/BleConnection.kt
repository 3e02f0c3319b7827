package com.oblevex.justinmobile.obscured

/**
 * A connection with a lock, kept by [BleConnectionFactory] per kind of lock.
 */
interface BleConnection {
    /** Starts a session with [device]. */
    fun connect(device: ScanResult2)
}
