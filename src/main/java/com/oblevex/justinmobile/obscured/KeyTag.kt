package com.oblevex.justinmobile.obscured

internal typealias KeyTagId = ByteArrayKey

internal typealias TagId = ByteArrayKey

/**
 * A tag of a digital key: its id, its access flags and its data.
 *
 * In the hex data of a key ([DigitalKeyStore]) each tag is a private primitive BER-TLV whose tag number is the
 * tag id and whose value is the flags byte ([TagFlag] bits) followed by the data.
 */
internal class KeyTag(val tagId: ByteArrayKey, private val flagBits: Int, data: ByteArray) {

    enum class TagFlag(val bit: Int) {
        READABLE(0x01),
        WRITABLE(0x02),
        READ_WITHOUT_SECURITY(0x04),
        WRITE_WITHOUT_SECURITY(0x08),
        PROTECTED(0x10),
        REPLACEABLE(0x20),
        REMOVE_IF_ABSENT(0x40),
        OVERWRITE_IF_PRESENT(0x80)
    }

    private var content: ByteArray = data.copyOf()

    /** The data of the tag. */
    val data: ByteArray
        get() = content

    /** The data of the tag. */
    val bytes: ByteArray
        get() = content

    /** The data of the tag as upper case hex. */
    val value: String
        get() = ByteArrayUtils.toHex(content)

    /** A copy of the data of the tag. */
    fun data(): ByteArray = content.copyOf()

    fun setData(data: ByteArray) {
        content = data.copyOf()
    }

    fun keyId(): ByteArrayKey = tagId

    fun tagId(): ByteArrayKey = tagId

    fun flags(): List<TagFlag> = TagFlag.values().filter { (flagBits and it.bit) != 0 }

    fun isProtected(): Boolean = (flagBits and TagFlag.PROTECTED.bit) != 0

    fun isReplaceable(): Boolean = (flagBits and TagFlag.REPLACEABLE.bit) != 0

    fun describe(): String = "tag $tagId ${flags()} ${content.size} bytes"

    /** The flags byte followed by the data, as stored in the key. */
    fun encodeValue(): ByteArray = byteArrayOf(flagBits.toByte()) + content
}
