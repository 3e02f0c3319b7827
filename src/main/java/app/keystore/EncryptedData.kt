package app.keystore

import java.util.Base64

/**
 * Cipher text, its initialisation vector and the alias of the key that made it. The stored forms are text:
 * each marker below says how a part was written.
 */
open class EncryptedData(
    val encryptedData: ByteArray,
    val iv: ByteArray,
    private val alias: String?
) {
    /** How a part is written as text. */
    interface TextForm {
        fun encode(bytes: ByteArray): String

        fun decode(text: String): ByteArray
    }

    enum class Encoding(private val hex: Boolean) : TextForm {
        LEGACY(true),
        CURRENT(false);

        override fun encode(bytes: ByteArray): String = if (hex) toHex(bytes) else base64(bytes)

        override fun decode(text: String): ByteArray = if (hex) fromHex(text) else unbase64(text)
    }

    enum class KeyName : TextForm {
        ANDROID_KEY_NAME;

        override fun encode(bytes: ByteArray): String = base64(bytes)

        override fun decode(text: String): ByteArray = unbase64(text)
    }

    enum class Field : TextForm {
        KEY,
        CREDENTIAL;

        override fun encode(bytes: ByteArray): String = base64(bytes)

        override fun decode(text: String): ByteArray = unbase64(text)
    }

    constructor(data: String?, dataForm: Encoding, iv: String?, ivForm: Encoding, alias: String?) :
        this(read(data, dataForm), read(iv, ivForm), alias)

    constructor(data: String?, dataForm: KeyName, iv: String?, ivForm: KeyName, alias: String?) :
        this(read(data, dataForm), read(iv, ivForm), alias)

    constructor(data: String?, dataForm: Field, iv: String?, ivForm: Field, alias: String?) :
        this(read(data, dataForm), read(iv, ivForm), alias)

    fun alias(): String = alias ?: CipherHelper.CipherTransformation.DEFAULT.name

    fun cipherText(): ByteArray = encryptedData

    fun initVector(): ByteArray = iv

    fun encodedData(form: Encoding): String = form.encode(encryptedData)

    fun encodedIv(form: Encoding): String = form.encode(iv)

    fun dataText(): String = Encoding.CURRENT.encode(encryptedData)

    fun ivText(): String = Encoding.CURRENT.encode(iv)

    fun getPayload(field: Field): String = field.encode(encryptedData)

    fun buildNonce(field: Field): String = field.encode(iv)

    fun createSessionKey(): String = alias()

    fun generateMac(): String = Field.CREDENTIAL.encode(encryptedData)

    fun generateSalt(): String = Field.CREDENTIAL.encode(iv)

    companion object {
        @JvmStatic
        protected fun read(text: String?, form: TextForm): ByteArray = if (text == null) ByteArray(0) else form.decode(text)

        internal fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

        internal fun unbase64(text: String): ByteArray = Base64.getMimeDecoder().decode(text)

        internal fun toHex(bytes: ByteArray): String = bytes.joinToString("") { String.format("%02x", it) }

        internal fun fromHex(text: String): ByteArray =
            ByteArray(text.length / 2) { ((Character.digit(text[2 * it], 16) shl 4) + Character.digit(text[2 * it + 1], 16)).toByte() }
    }
}
