package app.keystore

/** The reader-state store's view of a data cipher. */
interface CryptoUtil {
    fun extractPayload(data: EncryptedData): ByteArray

    fun encryptBlocks(data: ByteArray, alias: String?): EncryptedData

    fun wrapCredential(data: ByteArray, alias: String?): EncryptedData

    fun extractCredential(data: EncryptedData): ByteArray

    fun clearSession()
}
