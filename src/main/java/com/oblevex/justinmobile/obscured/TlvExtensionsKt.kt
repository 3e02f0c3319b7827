/*
 * Shortcuts that create a new BerTlvCodec on each call to encode or parse TLV lists.
 */
package com.oblevex.justinmobile.obscured

fun List<Tlv>.encodeTlvs(): ByteArray = BerTlvCodec().encodeAll(this)
fun ByteArray.decodeTlvs(offset: Int = 0, maxTlvs: Int = -1): List<Tlv> = BerTlvCodec().parseTlvs(this, offset, maxTlvs)
