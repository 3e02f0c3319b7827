package com.oblevex.justinmobile.obscured

object CommandTags {
    /**
     * Single-byte tag ids, wrapped in ByteArrayKey for map lookups. These arrays are shared, so
     * callers must not write into them.
     */
    val zeroValue = byteArrayOf(0x00)
    val oneValue = byteArrayOf(0x01)
    val twoValue = byteArrayOf(0x02)
    val threeValue = byteArrayOf(0x03)
    val tenValue = byteArrayOf(0x0A)
    val elevenValue = byteArrayOf(0x0B)
    val sixteenValue = byteArrayOf(0x10)

    /**
     * Exposes the object itself through a getter.
     */
    val instance: CommandTags
        get() = this

    /** Audit tag: operation result and audit records. */
    val auditTag = elevenValue

    /** Tag holding the IDD and AT written to a 0100 lock. */
    fun iddAndAt(): ByteArray = threeValue

    /** Tag holding the AES key that signs the random nonce of a 0100 lock. */
    fun randomSigning(): ByteArray = sixteenValue

    @Deprecated("")
    @JvmStatic
    fun noOp() {}
}
