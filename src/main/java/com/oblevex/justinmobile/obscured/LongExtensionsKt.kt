package com.oblevex.justinmobile.obscured

/**
 * Extension function to convert a [Long] into a [ByteArray]
 *
 * @return  ByteArray of the Long.
 */
fun Long.toBytes(): ByteArray = ByteArrayUtils.longToBytes(this)
