/*
 * Bundles a label, a payload and a millisecond timestamp into an ApiDataBase record tagged
 * ErrorCodeBase.General, and renders the same three values as text. Every key and separator comes
 * from StringDecoder2 at run time, built from KeySeed values XORed with fixed constants. The
 * record's first value is decoded text with the label appended, not the bare label.
 */
package app.keystore

/**
 * Класс с данными сеанса: метка, полезная нагрузка и отметка времени
 * передаются базовому классу в виде пар ключ–значение.
 */
class SessionInfo(
    private val label: String,
    private val payload: String,
    private val timestampMillis: Long
) : ApiDataBase(
    ErrorCodeBase.General,
    StringDecoder2.decodeWithTwoKeys(
        "",
        (KeySeedC160.value() xor 0xc160dcf9.toInt()).toChar(),
        (KeySeed478F.value() xor 0x478fad1b).toChar()
    ) to StringDecoder2.decodeWithThreeKeys(
        "",
        (KeySeedE2AD.value() xor 0xe2ad9221.toInt()).toChar(),
        (KeySeedB619.value() xor 0xb619716d.toInt()).toChar(),
        (KeySeedB619.value() xor 0xb6197163.toInt()).toChar()
    ) + label,
    StringDecoder2.decodeWithTwoKeys(
        "",
        (KeySeed478F.value() xor 0x478fadfb).toChar(),
        (KeySeedC160.value() xor 0xc160dc9c.toInt()).toChar()
    ) to payload,
    StringDecoder2.decodeWithTwoKeys(
        "",
        (KeySeedB619.value() xor 0xb61971f4.toInt()).toChar(),
        (KeySeed478F.value() xor 0x478fad1e).toChar()
    ) to timestampMillis
) {
    /**
     * Each prefix is decoded only once, when the companion object is first initialised, so the
     * KeySeed values it reads must already be set at that moment.
     */
    companion object {
        @JvmField
        val LABEL_PREFIX: String = StringDecoder2.decodeWithTwoKeys(
            "",
            (KeySeedC160.value() xor 0xc160dc64.toInt()).toChar(),
            (KeySeedE2AD.value() xor 0xe2ad92d4.toInt()).toChar()
        )

        /**
         * Built from three decoded characters, where LABEL_PREFIX uses two.
         */
        @JvmField
        val PAYLOAD_PREFIX: String = StringDecoder2.decodeWithThreeKeys(
            "",
            (KeySeedB619.value() xor 0xb61971b8.toInt()).toChar(),
            (KeySeedE2AD.value() xor 0xe2ad9278.toInt()).toChar(),
            (KeySeed478F.value() xor 0x478fad19).toChar()
        )

        @JvmField
        val TIMESTAMP_PREFIX: String = StringDecoder2.decodeWithThreeKeys(
            "",
            (KeySeedC160.value() xor 0xc160dc70.toInt()).toChar(),
            (KeySeedE2AD.value() xor 0xe2ad92d5.toInt()).toChar(),
            (KeySeed478F.value() xor 0x478fad1c).toChar()
        )
    }

    /**
     * Decodes its separators again on every call, then appends label, payload and timestamp in
     * that order; the Long is written as decimal digits, so a timestamp of 1500 shows as 1500.
     */
    override fun toString(): String {
        return StringDecoder2.decodeWithTwoKeys(
            "",
            (KeySeedC160.value() xor 0xc160dc61.toInt()).toChar(),
            (KeySeedB619.value() xor 0xb6197167.toInt()).toChar()
        ) + label + StringDecoder2.decodeWithThreeKeys(
            "",
            (KeySeedC160.value() xor 0xc160dce9.toInt()).toChar(),
            (KeySeedC160.value() xor 0xc160dc64.toInt()).toChar(),
            (KeySeedC160.value() xor 0xc160dc9e.toInt()).toChar()
        ) + payload + StringDecoder2.decodeWithTwoKeys(
            "",
            (KeySeedB619.value() xor 0xb61971bd.toInt()).toChar(),
            (KeySeedB619.value() xor 0xb6197167.toInt()).toChar()
        ) + timestampMillis
    }
}
