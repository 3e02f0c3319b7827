/*
 * Turns a firmware error code into a JustinException: 0x01 gives 414, 0x05 gives 402, and any
 * other code or null gives 400.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException

object FirmwareErrorMapper {
    fun toException(firmwareError: Int?): JustinException =
        JustinException(
            when (firmwareError) {
                0x01 -> 414
                0x05 -> 402
                else -> 400
            }
        )
}
