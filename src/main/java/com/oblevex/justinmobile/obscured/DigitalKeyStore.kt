package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * Reads and writes the data of a digital key: a list of private primitive BER-TLVs, one per [KeyTag]
 * (tag number = tag id, value = flags byte + tag data).
 */
internal object DigitalKeyStore {

    @Volatile
    private var storedKey: DigitalKey? = null

    /**
     * Parses the key data into its tags.
     * @throws JustinException 402 when the data is not a list of key tags.
     */
    fun parse(data: ByteArray): Map<ByteArrayKey, KeyTag> {
        val tlvs = try {
            data.decodeTlvs()
        } catch (e: RuntimeException) {
            throw JustinException(402)
        }
        val tags = LinkedHashMap<ByteArrayKey, KeyTag>()
        for (tlv in tlvs) {
            if (tlv.value.isEmpty()) throw JustinException(402)
            val id = ByteArrayKey(ByteArrayUtils.stripLeadingZeros(ByteArrayUtils.longToBytes(tlv.tagNumber)))
            tags[id] = KeyTag(id, tlv.value[0].toInt() and 0xFF, tlv.value.copyOfRange(1, tlv.value.size))
        }
        return tags
    }

    /**
     * Writes the tags back to key data (upper case hex).
     */
    fun serialize(tags: Map<ByteArrayKey, KeyTag>): String {
        if (tags.isEmpty()) return ""
        val tlvs = tags.values.map { Tlv(ByteArrayUtils.bigEndianToLong(it.tagId.bytes), it.encodeValue()) }
        return tlvs.encodeTlvs().bytesToHexString()
    }

    /**
     * Keeps the last updated key.
     */
    fun store(digitalKey: DigitalKey) {
        storedKey = digitalKey
    }
}
