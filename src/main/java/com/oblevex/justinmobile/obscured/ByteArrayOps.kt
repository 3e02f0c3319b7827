package com.oblevex.justinmobile.obscured

/**
 * The [ByteArrayUtils] operations as extension functions, for use inside `with(ByteArrayUtils.instance)`.
 */
class ByteArrayOps internal constructor() {
    fun intToBytes(n: Int): ByteArray = ByteArrayUtils.intToBytes(n)

    fun ByteArray.bitwiseAnd(other: ByteArray): ByteArray =
        ByteArrayUtils.bitwiseAnd(this, other) ?: throw IllegalArgumentException("Arrays of different size")

    fun ByteArray.bitwiseOr(other: ByteArray): ByteArray? = ByteArrayUtils.bitwiseOr(this, other)

    fun ByteArray.shiftLeft(bits: Int): ByteArray = ByteArrayUtils.shiftLeft(this, bits)

    fun ByteArray.shiftRight(bits: Int): ByteArray = ByteArrayUtils.shiftRight(this, bits)

    fun ByteArray.concat(other: ByteArray): ByteArray = ByteArrayUtils.concat(this, other)!!

    fun ByteArray.bigEndianToLong(): Long = ByteArrayUtils.bigEndianToLong(this)
}
