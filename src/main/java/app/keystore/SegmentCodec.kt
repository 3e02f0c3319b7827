/*
 * Packs byte segments into one text form and unpacks it again. Each segment becomes a Base64
 * string, and the strings are joined with a comma-led separator. Decoding splits on a comma-led
 * separator and Base64-decodes each piece. The byte-array entry points use UTF-8 for the text.
 */
@file:JvmName("SegmentCodec")

package app.keystore

import org.bouncycastle.util.encoders.Base64

fun encodeSegments(segments: Array<ByteArray?>): ByteArray =
    joinSegments(segments).toByteArray()

fun decodeSegments(data: String): Array<ByteArray?> =
    fromBase64List(splitString(data))

fun joinSegments(segments: Array<ByteArray?>): String =
    joinStrings(toBase64List(segments))

fun toSegments(data: ByteArray): Array<ByteArray?> = decodeSegments(String(data, Charsets.UTF_8))

// The delimiter is decoded at runtime.
private fun joinStrings(strings: List<String>): String =
    strings.joinToString(
        "," + StringDecoder.decode(
            "",
            (KeySeed.value() xor 0xc160dce9.toInt()).toChar(),
            (KeySeed.value() xor 0xc160dc99.toInt()).toChar()
        )
    )

// Splits on the runtime-decoded delimiter and drops trailing empty parts.
private fun splitString(data: String): List<String> =
    data.split(
        "," + StringDecoder.decode(
            "",
            (KeyMask.value() xor 0xb6197193.toInt()).toChar(),
            (KeySalt.value() xor 0x478fad18).toChar()
        )
    ).dropLastWhile { it.isEmpty() }

/**
 * Maps each segment to one Base64 string, keeping the input order.
 */
private fun toBase64List(segments: Array<ByteArray?>): List<String> =
    segments.map { Base64.toBase64String(it) }

/**
 * If any piece is not valid Base64, Base64.decode throws and the whole decode fails.
 */
private fun fromBase64List(strings: List<String>): Array<ByteArray?> =
    strings.map { Base64.decode(it) }.toTypedArray()
