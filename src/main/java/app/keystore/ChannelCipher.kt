package app.keystore

/** A cipher over a device key: wraps and unwraps messages. */
interface ChannelCipher {
    fun hashToken(token: String): String?

    fun isReady(): Boolean

    fun reset()

    fun unwrapMessage(request: ByteArray, netId: String?): EncryptedData

    fun extractMessage(message: EncryptedData): ByteArray
}
