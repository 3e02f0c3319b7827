package com.oblevex.justinmobile.sdk.common

/**
 * Contains the supported unlocking modes.
 *
 *  @property type Byte value associated with the mode.
 */
enum class UnlockingMode(val type: Byte) {
    /** Standard lock opening workflow. */
    STANDARD_MODE(0x00),

    /**
     * Office mode lock opening workflow.
     */
    OFFICE_MODE(0x01);

    companion object {
        fun fromInt(value: Byte): UnlockingMode {
            // Throws NoSuchElementException when no mode has this byte, e.g. 0x02.
            return UnlockingMode.values().first { it.type == value }
        }
    }
}
