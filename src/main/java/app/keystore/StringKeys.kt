package app.keystore

// Top-level key sources and string decoders called unqualified by the property references.

fun key1(): Int = 0xB619 shl 16

fun key2(): Int = 0xE2AD shl 16

fun key3(): Int = 0xC160 shl 16

fun key4(): Int = 0x478F shl 16

fun xorKeyE2ad(): Int = 0xE2AD shl 16

fun xorKey478f(): Int = 0x478F shl 16

fun xorKeyB619(): Int = 0xB619 shl 16

fun xorKeyC160(): Int = 0xC160 shl 16

fun decode(encoded: String, key: Char, variant: Char, handler: Char): String =
    StringDecoder2.decode(encoded, key, variant, handler)

fun decodeText(encoded: String, key: Char, handler: Char): String =
    StringDecoder2.decodeText(encoded, key, handler)
