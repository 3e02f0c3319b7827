/*
 * Wraps a byte array as a sequence of bits with one cursor, bitPosition, which both reads and
 * writes move forward. Bit 0 of the stream is the most significant bit of byte 0. seek moves the
 * cursor without range checks. readBits and writeBits stop at the end of the data instead of
 * failing.
 */
package com.oblevex.justinmobile.obscured

class BitStream(sourceArray: ByteArray) {
    enum class SeekOrigin {
        SET, CUR, END
    }

    private val bits: IntArray = IntArray(sourceArray.size)
    var bitPosition: Int = 0
        private set

    init {
        for(i in sourceArray.indices) {
            bits[i] = sourceArray[i].toInt()
        }
    }

    fun getBitLength(): Int {
        return (bits.size) * 8
    }

    fun seek(offset: Int, origin: SeekOrigin): Int {
        when(origin) {
            SeekOrigin.SET -> bitPosition = offset
            SeekOrigin.CUR -> bitPosition += offset
            SeekOrigin.END -> bitPosition = getBitLength() + offset
        }
        return bitPosition
    }

    /**
     * Copies up to count bits, starting offset bits past the cursor, into buffer. They are packed
     * from the most significant bit of buffer[0], and each element keeps only its low 8 bits. It
     * returns the number of bits read and leaves the cursor after the last one. Example: with 1
     * source byte, cursor 0, offset 4 and count 8, only bits 4 to 7 exist, so it returns 4 and the
     * cursor ends at 8.
     */
    fun readBits(buffer: Array<UInt>, offset: Int, count: Int): Int {
        var index = bitPosition + offset
        var byteIndex = index shr 3
        // bitSlot is the position inside the byte, where 0 is the most significant bit.
        var bitSlot = index - (byteIndex shl 3)
        var bufferIndex = 0
        var bufferSlot = 0

        while (index < (bitPosition + offset + count) && index < getBitLength()) {
            if ((bits[byteIndex] and (0x1 shl (7 - bitSlot))) != 0)
                buffer[bufferIndex] = (buffer[bufferIndex] or (0x1 shl (7 - bufferSlot)).toUInt()) and 0xFFu
            else
                buffer[bufferIndex] = buffer[bufferIndex] and (0xFF - (0x1 shl (7 - bufferSlot))).toUByte().toUInt()

            ++index
            if (bitSlot == 7) {
                ++byteIndex
                bitSlot = 0
            } else
                ++bitSlot

            if (bufferSlot == 7) {
                ++bufferIndex
                bufferSlot = 0
            } else
                ++bufferSlot
        }

        val readCnt = index - bitPosition - offset
        bitPosition = index

        return readCnt
    }

    /**
     * Overwrites count bits at the cursor with bits from buffer, starting at bit offset of buffer.
     * Unlike in readBits, offset indexes the source buffer here, not the stream. The cursor ends
     * after the last bit written.
     */
    fun writeBits(buffer: ByteArray, offset: Int, count: Int) {
        var index = bitPosition
        var byteIndex = offset shr 3
        var bitSlot = offset - (byteIndex shl 3)
        var bufferIndex = index shr 3
        var bufferSlot = index - (bufferIndex shl 3)

        while(index < (bitPosition + count) && index < getBitLength()) {
            if ((buffer[byteIndex].toInt().and(0x1 shl (7 - bitSlot))) != 0)
                bits[bufferIndex] = (bits[bufferIndex] or (0x1 shl (7 - bufferSlot)) and 0xFF)
            else
                bits[bufferIndex] = bits[bufferIndex] and (0xFF - (0x1 shl (7 - bufferSlot))) and 0xFF

            ++index

            if (bufferSlot == 7) {
                ++bufferIndex
                bufferSlot = 0
            } else
                ++bufferSlot

            if (bitSlot == 7) {
                ++byteIndex
                bitSlot = 0
            } else
                ++bitSlot
        }

        bitPosition = index
    }
}
