package com.oblevex.justinmobile.obscured

/**
 * JustIN Mobile protocol layer under the SSP layer ([CommandDispatcher]): answers the commands of the lock or
 * reader and gives the key of the secure session.
 */
internal interface ProtocolLayer {
    /** The kN key of the selected digital key. */
    val sessionKey: ByteArray

    /** Processes a command and returns the response. */
    fun processCommand(input: ByteArray, secureSession: Boolean): ByteArray
}
