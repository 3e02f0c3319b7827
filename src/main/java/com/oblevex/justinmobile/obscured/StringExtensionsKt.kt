package com.oblevex.justinmobile.obscured

fun String.hexToBytes(): ByteArray = HexCodec.decode(this)

fun Class<*>.nameOf(): String = simpleName.ifEmpty { name }
