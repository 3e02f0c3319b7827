package com.oblevex.justinmobile.obscured

typealias Helper = HexCodec

/**
 * Hex text to bytes.
 */
object HexCodec {

    /** True when every character of [data] is a hex digit. */
    fun isHex(data: String?): Boolean =
        data != null && data.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

    /** True when [data] is a non-empty hex text of whole bytes. */
    fun isValidHex(data: String?): Boolean =
        data != null && data.isNotEmpty() && data.length % 2 == 0 && isHex(data)

    /**
     * @throws IllegalArgumentException when [data] is not hex of whole bytes.
     */
    fun decode(data: String): ByteArray {
        require(data.length % 2 == 0 && isHex(data)) { "Invalid hex data" }
        return ByteArray(data.length / 2) { i -> data.substring(2 * i, 2 * i + 2).toInt(16).toByte() }
    }

    fun hexToBytes(data: String): ByteArray = decode(data)

    fun hexToByte(data: String): Byte {
        val bytes = decode(data)
        require(bytes.size == 1) { "One byte expected" }
        return bytes[0]
    }
}
