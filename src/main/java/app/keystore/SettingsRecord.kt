/*
 * Defines an internal data class that carries ten settings values and hands them to ApiDataBase's
 * constructor as name-to-value pairs, together with ErrorCodeBase.Code.codeTable. Every name is
 * built at run time by StringDecoder from characters, each computed by XORing a key provider's
 * result with a fixed constant. A secondary constructor covers records without the two optional
 * values. getDefaults supplies a one-entry map with the value 1. The companion object builds
 * twelve more string constants the same way.
 */
package app.keystore

import java.util.Collections

/**
 * The pair array is built in the call to the superclass constructor, so the names are decoded and
 * the values captured once for each instance. Because this is a data class, copy() builds a new
 * instance through this primary constructor, which builds the pairs again. The ten private
 * properties also decide equals and hashCode.
 */
internal data class SettingsRecord(
    private val kind: Kind,
    private val version: Int,
    private val updatedAt: Long,
    private val title: String,
    private val vaultId: Long,
    private val totalSize: Long,
    private val hashAlgorithm: Long,
    private val contentType: String,
    private val pbkdf2Iterations: Int?,
    private val encryptionMode: Int?
) : ApiDataBase(ErrorCodeBase.Code.codeTable, *arrayOf(
    StringDecoder.decode(
        "",
        (CharKeyProvider.key() xor 0xe2ad922b.toInt()).toChar(),
        (XorKeyD.key() xor 0x478fad34).toChar(),
        (CharKeyProvider.key() xor 0xe2ad92d0.toInt()).toChar()
    ) to kind.name,
    StringDecoder.decode(
        "",
        (XorKeyC.key() xor 0xc160dc98.toInt()).toChar(),
        (CharKeyOne.key() xor 0xb61971a9.toInt()).toChar(),
        (XorKeyD.key() xor 0x478fad1a).toChar()
    ) to version,
    StringDecoder.decodeText(
        "",
        (XorKeyC.key() xor 0xc160dce3.toInt()).toChar(),
        (0xc160dc9a.toInt() xor XorKeyC.key()).toChar()
    ) to updatedAt,
    StringDecoder.decodeText(
        "",
        (XorKeyD.key() xor 0x478fad41).toChar(),
        (XorKeyD.key() xor 0x478fad19).toChar()
    ) to title,
    StringDecoder.decode(
        "",
        (XorKeyC.key() xor 0xc160dcdc.toInt()).toChar(),
        (XorKeyD.key() xor 0x478fadb1).toChar(),
        (XorKeyD.key() xor 0x478fad1f).toChar()
    ) to vaultId,
    StringDecoder.decodeText(
        "",
        (CharKeyOne.key() xor 0xb6197112.toInt()).toChar(),
        (CharKeyProvider.key() xor 0xe2ad92d6.toInt()).toChar()
    ) to totalSize,
    StringDecoder.decodeText(
        "",
        (XorKeyD.key() xor 0x478fadfd).toChar(),
        (XorKeyC.key() xor 0xc160dc94.toInt()).toChar()
    ) to hashAlgorithm,
    StringDecoder.decode(
        "",
        (CharKeyOne.key() xor 0xb61971b4.toInt()).toChar(),
        (XorKeyD.key() xor 0x478fad7f).toChar(),
        (XorKeyC.key() xor 0xc160dc9f.toInt()).toChar()
    ) to contentType,
    // absent optional values are sent as -1
    StringDecoder.decode(
        "",
        (XorKeyD.key() xor 0x478fad24).toChar(),
        (XorKeyD.key() xor 0x478fad96).toChar(),
        (XorKeyC.key() xor 0xc160dc9e.toInt()).toChar()
    ) to (pbkdf2Iterations ?: -1),
    StringDecoder.decodeText(
        "",
        (XorKeyD.key() xor 0x478fad75).toChar(),
        (XorKeyD.key() xor 0x478fad1c).toChar()
    ) to (encryptionMode ?: -1)
)) {

    // Passes null for pbkdf2Iterations and encryptionMode. The primary constructor then maps both
    // to -1, so a record built this way sends -1 under each of those two names.
    constructor(
        kind: Kind,
        version: Int,
        updatedAt: Long,
        title: String,
        vaultId: Long,
        totalSize: Long,
        hashAlgorithm: Long,
        contentType: String
    ) : this(kind, version, updatedAt, title, vaultId, totalSize, hashAlgorithm, contentType, null, null)

    // Collections.singletonMap returns an immutable map with exactly one entry, whose value is the
    // Int 1. The key is decoded again on every call rather than cached. Callers that try to add to
    // or change the returned map get an UnsupportedOperationException.
    override fun getDefaults(): Map<String, Number> = Collections.singletonMap(StringDecoder.decodeText("", (XorKeyC.key() xor 0xc160dc58.toInt()).toChar(), (XorKeyC.key() xor 0xc160dc99.toInt()).toChar()), 1)

    // The companion's values are computed once, when the companion is initialized, so the key
    // providers are called at that point. @JvmField exposes each value to Java as a static field
    // on SettingsRecord rather than through a getter.
    companion object {
        // Built from three computed characters through StringDecoder.decode, like most of the
        // constants below.
        @JvmField
        val KEY_1: String = StringDecoder.decode(
            "",
            (CharKeyOne.key() xor 0xb61971e3.toInt()).toChar(),
            (XorKeyC.key() xor 0xc160dc21.toInt()).toChar(),
            (CharKeyOne.key() xor 0xb6197165.toInt()).toChar()
        )

        @JvmField
        val KEY_2: String = StringDecoder.decode(
            "",
            (XorKeyD.key() xor 0x478fade7).toChar(),
            (XorKeyC.key() xor 0xc160dc78.toInt()).toChar(),
            (CharKeyOne.key() xor 0xb6197166.toInt()).toChar()
        )

        @JvmField
        val KEY_3: String = StringDecoder.decode(
            "",
            (XorKeyC.key() xor 0xc160dcd5.toInt()).toChar(),
            (CharKeyProvider.key() xor 0xe2ad92af.toInt()).toChar(),
            (CharKeyProvider.key() xor 0xe2ad92d4.toInt()).toChar()
        )

        @JvmField
        val KEY_4: String = StringDecoder.decode(
            "",
            (XorKeyC.key() xor 0xc160dc30.toInt()).toChar(),
            (XorKeyD.key() xor 0x478fad37).toChar(),
            (CharKeyOne.key() xor 0xb6197164.toInt()).toChar()
        )

        // Unlike the constants around it, this one is built from two characters through
        // StringDecoder.decodeText.
        @JvmField
        val KEY_5: String = StringDecoder.decodeText(
            "",
            (CharKeyProvider.key() xor 0xe2ad92aa.toInt()).toChar(),
            (CharKeyOne.key() xor 0xb619716f.toInt()).toChar()
        )

        @JvmField
        val KEY_6: String = StringDecoder.decode(
            "",
            (CharKeyOne.key() xor 0xb619710a.toInt()).toChar(),
            (XorKeyD.key() xor 0x478fad0a).toChar(),
            (XorKeyD.key() xor 0x478fad19).toChar()
        )

        // Built from two characters through decodeText. The second character uses the same XorKeyD
        // constant as the title name in the primary constructor.
        @JvmField
        val KEY_7: String = StringDecoder.decodeText(
            "",
            (CharKeyProvider.key() xor 0xe2ad92c9.toInt()).toChar(),
            (XorKeyD.key() xor 0x478fad19).toChar()
        )

        @JvmField
        val KEY_8: String = StringDecoder.decode(
            "",
            (CharKeyOne.key() xor 0xb61971a2.toInt()).toChar(),
            (CharKeyOne.key() xor 0xb6197145.toInt()).toChar(),
            (XorKeyC.key() xor 0xc160dc98.toInt()).toChar()
        )

        @JvmField
        val KEY_9: String = StringDecoder.decode(
            "",
            (CharKeyOne.key() xor 0xb619718a.toInt()).toChar(),
            (XorKeyD.key() xor 0x478fad51).toChar(),
            (CharKeyProvider.key() xor 0xe2ad92d6.toInt()).toChar()
        )

        @JvmField
        val KEY_10: String = StringDecoder.decodeText(
            "",
            (XorKeyC.key() xor 0xc160dc4e.toInt()).toChar(),
            (XorKeyD.key() xor 0x478fad1f).toChar()
        )

        @JvmField
        val KEY_11: String = StringDecoder.decode(
            "",
            (CharKeyProvider.key() xor 0xe2ad92a4.toInt()).toChar(),
            (CharKeyOne.key() xor 0xb619716c.toInt()).toChar(),
            (XorKeyD.key() xor 0x478fad1a).toChar()
        )

        // The last of the twelve constants, again built from two characters through decodeText.
        @JvmField
        val KEY_12: String = StringDecoder.decodeText(
            "",
            (CharKeyOne.key() xor 0xb6197107.toInt()).toChar(),
            (CharKeyProvider.key() xor 0xe2ad92d2.toInt()).toChar()
        )
    }
}
