package com.oblevex.justinmobile.obscured

import java.nio.ByteBuffer

/**
 * CRC-16 calculation.
 * Polynomial used to build the CRC-16 lookup table
 * HEX: 0x8408
 * BIN: 1000 0100 0000 1000
 */
internal object Crc16 {
    /**
     * Rebuilds the 256-entry table on every call; an empty buffer yields 00 00, because the 0xFFFF
     * start value is inverted back to zero.
     */
    @JvmStatic
    fun crc16(buffer: ByteArray): ByteArray {
        // 33800 is 0x8408, the bit-reversed polynomial that the right-shifting loop in buildTable
        // expects.
        val byteTable = buildTable(33800)
        val seed = 0
        return computeCrc16Bytes(byteTable, seed, buffer, 0, buffer.size)
    }

    /**********************************************************************
     * buildTable
     *
     * Builds the byte lookup table, up to the size of a byte, using
     * the specified binary polynomial.
     *
     * @param polynomial The bin polynomial to use to build the lookup table.
     * @return byteTable This returns the int values byteTable.
     *********************************************************************/
    private fun buildTable(polynomial: Int): IntArray {
        // ----- polynomial is passed in already reversed
        val byteTable = IntArray(256)
        var byteCounter = 0
        while (byteCounter < 256) {
            var bitBucket = byteCounter
            for (bit in 0..7) {
                // One right-shift step per bit, applying the polynomial when the low bit is set;
                // table[1] works out to 0x1189 and table[0x80] to 0x8408.
                bitBucket = if (bitBucket and 0x0001 == 1) (bitBucket ushr 1 and 0xFFFF) xor (polynomial and 0xFFFF) else (bitBucket and 0xFFFF ushr 1)
                bitBucket = bitBucket and 0xFFFF
            }
            byteTable[byteCounter] = bitBucket
            byteCounter++
        }
        return byteTable
    }

    /**********************************************************************
     * computeCrc16Bytes
     *
     * Computes the CRC value over the whole buffer using the provided
     * lookup table, and returns the result bytes.  The
     * result bytes are in LSB order for each value.
     *
     * @param table   A byteTable of polynomial values.
     * @param seed    The seed for the CRC-16 hash generation.
     * @param buffer  The bytes from which to generate the CRC-16 value.
     * @param start   Not used, the whole buffer is processed.
     * @param size    Not used, the whole buffer is processed.
     * @return CRC16 an array representing the new CRC-16 Value.
     */
    private fun computeCrc16Bytes(table: IntArray, seed: Int, buffer: ByteArray, start: Int, size: Int): ByteArray {
        // A seed of 0 inverted gives a starting register of 0xFFFF.
        var crc16Value = seed.inv() and 0xFFFF

        // ----- Update CRC-16 value for each byte using the LUT
        for (b in buffer) {
            // Masked with 0xFF because b.toInt() sign-extends, so bytes 0x80 to 0xFF would
            // otherwise give a negative index.
            crc16Value = ((crc16Value and 0xFFFF ushr 8 and 0xFFFF) xor table[b.toInt() xor (crc16Value and 0xFF) and 0xFF] and 0xFFFF)
        }
        val bArray = ByteBuffer.allocate(2)
        var invertCrc16Value = crc16Value
        invertCrc16Value = invertCrc16Value xor 0xFFFF
        // Low byte first, then high byte.
        bArray.put((invertCrc16Value and 0xFF).toByte())
        bArray.put((invertCrc16Value ushr 8 and 0xFF).toByte())
        return bArray.array()
    }
}
