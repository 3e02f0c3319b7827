package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.common.OpenForTesting

/**
 * Class that deals with der information being received from devices
 *
 */
@OpenForTesting
open class SaltoFrame(private val data: ByteArray) {

    /**
     * Requiring at least five bytes keeps the fixed reads of indexes 0, 1, 2 and 4 within bounds.
     */
    init {
        if (data == null) {
            throw IllegalArgumentException("Null argument")
        }
        if (data.size < 5) {
            throw IllegalArgumentException("Invalid data length") //$NON-NLS-1$
        }
    }

    /**
     * Checks the frame header bytes
     */
    fun isHeaderValid(): Boolean {
        // Compared as bytes because 0x99 is negative as a signed byte and would not match an Int.
        return data[0] == 0x99.toByte() && data[1] == 0x01.toByte()
    }

    /**
     * @return the flags
     */
    fun getFlags(): Byte {
        return data[2]
    }

    /**
     * @return the proximityLevel
     */
    fun getProximityLevel(): StatusFlags {
        return StatusFlags(data[4])
    }

    fun isNear(): Boolean {
        return getProximityLevel().proximity == StatusFlags.Proximity.NEAR
    }
}
