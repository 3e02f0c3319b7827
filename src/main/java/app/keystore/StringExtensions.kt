package app.keystore

// Decoding of obfuscated literals written as "".decode(...).

fun String.decode(key: Char, handler: Char): String = StringDecoder2.decodeText(this, key, handler)

fun String.decode(key: Char, variant: Char, handler: Char): String =
    StringDecoder2.decode(this, key, variant, handler)
