package com.oblevex.justinmobile.obscured

object CommandTags {
    val zeroValue = byteArrayOf(0x00)
    val oneValue = byteArrayOf(0x01)
    val twoValue = byteArrayOf(0x02)
    val threeValue = byteArrayOf(0x03)
    val tenValue = byteArrayOf(0x0A)
    val elevenValue = byteArrayOf(0x0B)
    val sixteenValue = byteArrayOf(0x10)

    @Deprecated("")
    @JvmStatic
    fun noOp() {}
}
