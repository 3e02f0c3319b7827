package app.keystore

/**
 * Encrypts the SDK's stored data with a named key. Callers name some operations in several ways;
 * those names hand on to the ones the ciphers implement.
 */
interface CipherHelper : CryptoUtil {
    fun encryptBlocks(segments: Array<out ByteArray>, alias: String?): DecryptedValue

    fun decryptBlocks(value: DecryptedValue): Array<ByteArray>

    fun extractPayload(value: DecryptedValue): ByteArray

    fun createKeyAlias(keyName: String?): String

    fun checkIntegrity(): Boolean

    fun deleteAllKeys()

    fun encryptData(data: ByteArray, alias: String?): EncryptedData

    fun decryptData(encryptedData: EncryptedData): ByteArray

    fun encryptSegments(data: ByteArray, alias: String?): DecryptedValue = DecryptedValue.of(encryptData(data, alias))

    fun readPayload(value: DecryptedValue): ByteArray = decryptData(value)

    fun fromValue(value: DecryptedValue): ByteArray = extractPayload(value)

    fun encryptPayload(data: ByteArray, alias: String?): DecryptedValue = encryptSegments(data, alias)

    fun hashKey(keyName: String?): String = CipherTransformation.fromName(keyName, CipherTransformation.DEFAULT).resolve().name

    fun reset() = deleteAllKeys()

    fun decrypt(data: EncryptedData): ByteArray = decryptData(data)

    fun unwrapMessage(data: ByteArray, alias: String?): EncryptedData = encryptData(data, alias)

    fun createAlias(keyName: String?): String = createKeyAlias(keyName)

    fun encrypt(data: ByteArray, alias: String?): EncryptedData = encryptData(data, alias)

    fun encryptChunks(chunks: Array<out ByteArray>, alias: String?): EncryptedData = encryptBlocks(chunks, alias)

    override fun extractPayload(data: EncryptedData): ByteArray = decryptData(data)

    override fun encryptBlocks(data: ByteArray, alias: String?): EncryptedData = encryptData(data, alias)

    override fun wrapCredential(data: ByteArray, alias: String?): EncryptedData = encryptData(data, alias)

    override fun extractCredential(data: EncryptedData): ByteArray = decryptData(data)

    override fun clearSession() = deleteAllKeys()

    /** The keys of the key store: the current one and the one older versions wrote. */
    enum class CipherTransformation {
        DEFAULT,
        LEGACY;

        fun resolve(): CipherTransformation = if (this == LEGACY) DEFAULT else this

        companion object {
            @JvmStatic
            fun fromName(name: String?, fallback: CipherTransformation): CipherTransformation =
                values().firstOrNull { it.name == name } ?: fallback
        }
    }
}
