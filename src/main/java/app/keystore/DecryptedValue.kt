package app.keystore

/** An encrypted value as the key preferences store it: the two parts are written in the form of their slot. */
open class DecryptedValue(encryptedData: ByteArray, iv: ByteArray, alias: String?) : EncryptedData(encryptedData, iv, alias) {

    enum class Slot(private val hex: Boolean) : TextForm {
        PRIMARY(false),
        SECONDARY(true);

        override fun encode(bytes: ByteArray): String = if (hex) toHex(bytes) else base64(bytes)

        override fun decode(text: String): ByteArray = if (hex) fromHex(text) else unbase64(text)
    }

    constructor(data: String?, dataSlot: Slot, iv: String?, ivSlot: Slot, alias: String?) :
        this(read(data, dataSlot), read(iv, ivSlot), alias)

    fun hashValue(slot: Slot): String = slot.encode(encryptedData)

    fun hash(slot: Slot): String = slot.encode(iv)

    fun ivValue(): String = Slot.PRIMARY.encode(iv)

    fun tagValue(): String = alias()

    companion object {
        @JvmStatic
        fun of(data: EncryptedData): DecryptedValue =
            data as? DecryptedValue ?: DecryptedValue(data.encryptedData, data.iv, data.alias())
    }
}
