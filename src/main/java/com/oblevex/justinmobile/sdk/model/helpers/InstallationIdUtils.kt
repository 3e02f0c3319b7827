/*
 * Turns a hex installation id into Base62. The hex is validated and decoded, must give exactly
 * eight bytes (16 hex digits), and is combined with its CRC-16 before encoding.
 */
package com.oblevex.justinmobile.sdk.model.helpers

import com.oblevex.justinmobile.obscured.Encodings
import com.oblevex.justinmobile.obscured.HexCodec
import com.oblevex.justinmobile.obscured.combineWith
import com.oblevex.justinmobile.obscured.crc16
import com.oblevex.justinmobile.obscured.hexToBytes

/**
 * InstallationId helper methods.
 */
object InstallationIdUtils {

    private fun applyCrcWithHex(data: ByteArray): String {
        require(data.size == 8) { "invalid InstallationId size, got ${data.size} and expected 8" }
        val dataWithCrc = data.combineWith(data.crc16())
            ?: throw IllegalArgumentException()
        return Encodings.toBase62(dataWithCrc)
    }

    fun hexToBase62(data: String): String {
        require(HexCodec.isValidHex(data)) { "Invalid InstallationId input, hex data expected" }
        return applyCrcWithHex(data.hexToBytes())
    }
}
