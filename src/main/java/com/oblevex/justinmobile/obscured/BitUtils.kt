package com.oblevex.justinmobile.obscured

object BitUtils {
    /** True when bit [bit] (0 = least significant) is set. */
    fun Byte.isSet(bit: Int): Boolean = ((toInt() shr bit) and 1) == 1
}
