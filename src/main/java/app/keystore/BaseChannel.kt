package app.keystore

/** A data cipher whose key comes from the device: data is wrapped and unwrapped as channel messages. */
abstract class BaseChannel : DataStorageCipher(), ChannelCipher {
    override fun createKeyAlias(keyName: String?): String = hashKey(keyName)

    override fun checkIntegrity(): Boolean = isReady()

    override fun deleteAllKeys() = reset()

    override fun encryptData(data: ByteArray, alias: String?): EncryptedData = unwrapMessage(data, alias)

    override fun decryptData(encryptedData: EncryptedData): ByteArray = extractMessage(encryptedData)

    abstract override fun reset()

    abstract override fun unwrapMessage(request: ByteArray, netId: String?): EncryptedData
}
