/*
 * Byte extension properties that split a byte into its high and low four bits, as a signed Byte or
 * as a UByte, plus a prepend helper that forwards to ByteArrayUtils.
 */
package com.oblevex.justinmobile.obscured

/*
Byte nibble manipulation
 */

val Byte.upperNibble: Byte
    get() = (toInt() shr 4 and 0xF).toByte()

val Byte.lowerNibble: Byte
    get() = (toInt() and 0xF).toByte()

/**
 * Masking before and after the shift keeps the result in 0..15 even for negative bytes; for
 * example, 0xAB gives 0x0A.
 */
@ExperimentalUnsignedTypes
val Byte.upperNibbleUnsigned: UByte
    get() = (toInt() and 255 shr 4 and 0xF).toByte().toUByte()

@ExperimentalUnsignedTypes
val Byte.lowerNibbleUnsigned: UByte
    get() = (toInt() and 0xF).toByte().toUByte()

/*
Utility methods
 */
fun Byte.prependByte(data: ByteArray) = ByteArrayUtils.prepend(this, data)
