package com.oblevex.justinmobile.obscured

/**
 * Class used as key to use a ByteArray as key of a map and override the equals and hashcode functions.
 */
internal class ByteArrayKey(var bytes: ByteArray) : Comparable<ByteArrayKey> {

    /**
     * Equality compares array contents, so two separate arrays with the same bytes find the same
     * map entry.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is ByteArrayKey) return false
        return bytes.contentEquals(other.bytes)
    }

    /**
     * Hash is built from the contents to match equals, e.g. {0x02} gives 1 * 17 + 2 = 19. Don't
     * reassign bytes while the key is in a map.
     */
    override fun hashCode(): Int =
        bytes.fold(1) { acc, byte ->
            acc * 17 + byte
        }

    override fun toString(): String {
        return if (bytes == null) {
            ""
        } else {
            ByteArrayUtils.toHex(bytes)
        }
    }

    /**
     * Orders keys by their big-endian numeric value.
     */
    override fun compareTo(other: ByteArrayKey): Int {
        val thisValue = ByteArrayUtils.bigEndianToLong(bytes)
        val otherValue = ByteArrayUtils.bigEndianToLong(other.bytes)
        return when {
            thisValue < otherValue -> -1
            thisValue > otherValue -> 1
            else -> 0
        }
    }
}
