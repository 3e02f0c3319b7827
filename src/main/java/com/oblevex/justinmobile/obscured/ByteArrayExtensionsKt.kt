/*
 * Thin extension wrappers that pass byte-array conversions, hex formatting, appending,
 * concatenation and CRC-16 calculation on to ByteArrayUtils and Crc16, so callers can chain them
 * on values.
 */
package com.oblevex.justinmobile.obscured

fun ByteArray.mapBytes() = ByteArrayUtils.stripLeadingZeros(this)

fun ByteArray.bytesToLong() = ByteArrayUtils.littleEndianToLong(this)

fun ByteArray.bytesToLongValue() = ByteArrayUtils.bigEndianToLong(this)

/**
 * The hex text is upper-cased after conversion, so a byte 0x0a comes out as "0A" whatever case
 * toHex produced.
 */
fun ByteArray.bytesToHexString(): String {
    return ByteArrayUtils.toHex(this).uppercase()
}

fun Byte.byteToHexString(): String {
    return ByteArrayUtils.byteToHex(this).uppercase()
}

fun ByteArray.transformWithByte(byte: Byte) = ByteArrayUtils.append(this, byte)

fun ByteArray.combineWith(data: ByteArray) = ByteArrayUtils.concat(this, data)

fun ByteArray.crc16(): ByteArray = Crc16.crc16(this)
