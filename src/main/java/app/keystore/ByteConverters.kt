/*
 * Converts between UUIDs, hex strings and byte arrays; hex work is delegated to HexUtils.
 */
@file:JvmName("ByteConverters")

package app.keystore

import com.assaabloy.mobilekeys.common.tools.HexUtils
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Writes the most then least significant halves in big-endian order, so any UUID yields exactly 16
 * bytes.
 */
fun uuidToBytes(uuid: UUID): ByteArray {
    val uuidBytes = ByteArray(16)
    return ByteBuffer.wrap(uuidBytes).putLong(uuid.mostSignificantBits)
        .putLong(uuid.leastSignificantBits)
        .array()
}

fun hexToBytes(hex: String): ByteArray = HexUtils.toBytes(hex)

fun toHex(data: ByteArray): String = HexUtils.toHex(data)
