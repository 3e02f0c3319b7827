/*
 * Holds two separate flags, connected and running, each backed by its own AtomicBoolean so that
 * threads read the latest written value; both start as false.
 */
package com.oblevex.justinmobile.obscured

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Helper state holder with thread-safe connected and running flags.
 */
class ConnectionState {
    private val connectedFlag = AtomicBoolean()
    private val runningFlag = AtomicBoolean()
    var connected: Boolean
        get() = connectedFlag.get()
        set(connected) = connectedFlag.set(connected)
    var running: Boolean
        get() = runningFlag.get()
        set(running) = runningFlag.set(running)
}
