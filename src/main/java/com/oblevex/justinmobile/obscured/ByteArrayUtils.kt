/*
 * Converts numbers to and from byte arrays and reshapes byte arrays, all as functions on one
 * object; the results are new arrays, except that rotate returns a one-byte input unchanged.
 * shiftLeft and shiftRight use moduleShiftBits and shouldReduceOffset to split a bit count into
 * whole bytes and leftover bits. They read neighbouring bytes through byteAtOrDefault, so bytes
 * past either end count as zero.
 */
package com.oblevex.justinmobile.obscured

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.experimental.inv

object ByteArrayUtils {

    val instance: ByteArrayOps = ByteArrayOps()

    fun intToBytes(n: Int): ByteArray = ByteBuffer.allocate(4).putInt(n).array()

    fun longToBytes(l: Long): ByteArray = ByteBuffer.allocate(8).putLong(l).array()

    // Lowest 24 bits, most significant byte first
    fun int24ToBytes(n: Int): ByteArray =
        byteArrayOf(
            (n shr 16 and 0xFF).toByte(),
            (n shr 8 and 0xFF).toByte(),
            (n and 0xFF).toByte()
        )

    // The byte order is set after the value has been written, so the bytes come out big-endian
    fun intToLittleEndianBytes(n: Int): ByteArray =
        ByteBuffer.allocate(4).putInt(n).order(ByteOrder.LITTLE_ENDIAN).array()

    /**
     * A null side makes the result a clone of the other side, so two nulls give null; otherwise
     * [1,2] and [3] give a fresh [1,2,3].
     */
    fun concat(arr1: ByteArray?, arr2: ByteArray?): ByteArray? =
        when {
            arr1 == null -> cloneArray(arr2)
            arr2 == null -> cloneArray(arr1)
            else -> arr1.copyOf(arr1.size + arr2.size).also { arr2.copyInto(it, arr1.size) }
        }

    /**
     * Returns null when the lengths differ; two empty arrays give an empty array. Pairs like 0x0F
     * and 0x3C give 0x0C.
     */
    fun bitwiseAnd(arr1: ByteArray, arr2: ByteArray): ByteArray? {
        if (arr1.size != arr2.size) return null
        return arr1.zip(arr2).map { (v1, v2) -> (v1.toInt() and v2.toInt()).toByte() }.toByteArray()
    }

    fun bitwiseOr(arr1: ByteArray, arr2: ByteArray): ByteArray? {
        if (arr1.size != arr2.size) return null
        return arr1.zip(arr2).map { (v1, v2) -> (v1.toInt() or v2.toInt()).toByte() }.toByteArray()
    }

    /**
     * Moves the contents by one byte and returns null for an empty array. LEFT turns [1,2,3] into
     * [2,3,1], and any other direction turns it into [3,1,2].
     */
    fun rotate(arr: ByteArray, direction: ArrayUtils2.Direction): ByteArray? =
        when {
            arr.isEmpty() -> null
            arr.size == 1 -> arr
            direction == ArrayUtils2.Direction.LEFT -> rotateLeft(arr)
            else -> rotateRight(arr)
        }

    // Shifts the whole array left by the given number of bits, filling with zeros
    fun shiftLeft(arr: ByteArray, bits: Int): ByteArray {
        val result = ByteArray(arr.size)
        // With bits = 12, remBits is 4, mask is 0x0F, invMask is 0xF0 and offset is 1. Each byte
        // then joins the low nibble of arr[i+1] to the high nibble of arr[i+2], so
        // [0x12,0x34,0x56] becomes [0x45,0x60,0x00].
        val remBits = moduleShiftBits(bits)
        val mask = ((BASE shl remBits) - 1).toByte()
        val invMask = mask.inv()
        val totalBytes = bits / Byte.SIZE_BITS
        for (i in 0 until totalBytes) {
            result[arr.size - i - 1] = 0
        }

        // In a whole-byte shift remBits is 8, which makes invMask zero and mask all ones, so each
        // result byte is a2. Reading a2 one place further on already moves the data by a byte, so
        // the offset drops by one: bits = 8 turns [0x12,0x34,0x56] into [0x34,0x56,0x00].
        val offset = if (shouldReduceOffset(totalBytes, remBits)) totalBytes - 1 else totalBytes
        val maxModuleBits = Byte.SIZE_BITS - remBits
        for (i in arr.size - totalBytes - 1 downTo 0) {
            val a1 = arr.byteAtOrDefault(i + offset)
            val a2 = arr.byteAtOrDefault(i + offset + 1)
            val shifted = (a1.toInt() shl remBits).and(invMask.toInt())
            result[i] = shifted.or((a2.toInt().ushr(maxModuleBits)) and mask.toInt()).toByte()
        }
        return result
    }

    // Shifts the whole array right by the given number of bits, filling with zeros
    fun shiftRight(arr: ByteArray, bits: Int): ByteArray {
        val result = ByteArray(arr.size)
        val remBits = moduleShiftBits(bits)
        val maxModuleBits = Byte.SIZE_BITS - remBits
        // Unlike in shiftLeft, mask keeps the low bits that a0 supplies, and invMask keeps the
        // bits carried down from a1. With bits = 12, [0x12,0x34,0x56] becomes [0x00,0x01,0x23].
        val mask = ((1 shl maxModuleBits) - 1).toByte()
        val invMask = mask.inv()
        val totalBytes = bits / Byte.SIZE_BITS
        for (i in 0 until totalBytes) {
            result[i] = 0
        }

        val offset = if (shouldReduceOffset(totalBytes, remBits)) totalBytes - 1 else totalBytes
        for (i in totalBytes until arr.size) {
            val a0 = arr.byteAtOrDefault(i - offset)
            val a1 = arr.byteAtOrDefault(i - offset - 1)
            // toInt sign-extends a0, and the mask removes those copied sign bits. A whole-byte
            // shift makes the mask zero, so the result is the whole byte a1.
            result[i] = ((a0.toInt().shr(remBits) and mask.toInt()) or
                    ((a1.toInt() shl maxModuleBits) and invMask.toInt())).toByte()
        }
        return result
    }

    fun toHex(arr: ByteArray): String {
        val sb = StringBuilder()
        arr.forEach { sb.append(byteToHex(it)) }
        return sb.toString()
    }

    fun append(arr: ByteArray, value: Byte): ByteArray = arr.copyOf(arr.size + 1)
        .apply { set(arr.size, value) }

    fun prepend(value: Byte, arr: ByteArray): ByteArray =
        ByteArray(arr.size + 1).also { arr.copyInto(it, destinationOffset = 1) }
            .apply { this[0] = value }

    fun cloneArray(arr: ByteArray?): ByteArray? = arr?.clone()

    /**
     * Each step shifts the total up 8 bits and adds the byte as 0..255, so [0x01,0x02] gives 258
     * and an empty array gives 0.
     */
    fun bigEndianToLong(arr: ByteArray): Long =
        arr.fold(0L) { byteVal, nextVal ->
            (byteVal shl Byte.SIZE_BITS) + (nextVal.toLong() and BYTE_MASK_64)
        }

    /**
     * An empty or all-zero input gives a single zero byte, and [0,0,5,0] gives [5,0].
     */
    fun stripLeadingZeros(input: ByteArray): ByteArray {
        var index = input.indexOfFirst { it != 0.toByte() }
        if (index == -1) return byteArrayOf(0)
        val size = input.size - index
        val res = ByteArray(size)
        input.copyInto(res, endIndex = input.size, startIndex = index)
        return res
    }

    /**
     * Negative bytes are masked to 128..255 first, so -1 prints as FF.
     */
    fun byteToHex(byte: Byte): String =
        String.format("%02X", (byte.toInt() and BYTE_MASK))

    /**
     * Byte i is shifted up by 8 × i bits, so [0x01,0x02] gives 0x0201 = 513.
     */
    fun littleEndianToLong(arr: ByteArray): Long =
        arr.foldIndexed(0L) { index, byteVal, nextVal ->
            byteVal + ((nextVal.toLong() and BYTE_MASK_64) shl index * Byte.SIZE_BITS)
        }

    /**
     * Returns 0 for no shift, 1..7 for leftover bits, and 8 rather than 0 for other multiples of
     * 8. Both shifts depend on that 8 to handle whole bytes through their masks.
     */
    private fun moduleShiftBits(bits: Int) = when {
        bits == 0 -> 0
        bits % Byte.SIZE_BITS == 0 -> Byte.SIZE_BITS
        else -> bits % Byte.SIZE_BITS
    }

    private fun shouldReduceOffset(totalBytes: Int, remBits: Int) = totalBytes != 0 && remBits == Byte.SIZE_BITS

    private fun rotateLeft(arr: ByteArray) =
        ByteArray(arr.size).apply {
            val b = arr[0]
            arr.copyInto(this, startIndex = 1, endIndex = 1 + arr.lastIndex)
            this[lastIndex] = b
        }

    private fun rotateRight(arr: ByteArray) =
        ByteArray(arr.size).apply {
            val b = arr[arr.lastIndex]
            arr.copyInto(this, destinationOffset = 1, startIndex = 0, endIndex = arr.lastIndex)
            this[0] = b
        }

    /**
     * Bytes read out of range come back as zero, so the shifts fill the emptied end with zeros.
     */
    private fun ByteArray.byteAtOrDefault(index: Int, defaultByte: Byte = 0) =
        if (index < 0 || index >= this.size) {
            defaultByte
        } else {
            this[index]
        }

    private const val BYTE_MASK_64 = 255L
    private const val BYTE_MASK = 255
    private const val BASE = 1
}
