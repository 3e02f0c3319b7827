/*
 * Holds a digital key store as a mutable map from tag id to KeyTag. The map is parsed from a hex
 * string at construction and serialized back by buildHexData. Equality depends only on which tag
 * ids are present, not on their values.
 */
package com.oblevex.justinmobile.obscured

import android.text.TextUtils
import com.oblevex.justinmobile.sdk.common.OpenForTesting
import com.oblevex.justinmobile.sdk.exceptions.JustinException

@OpenForTesting
abstract class TagContainer(hexData: String) {
    /**
     * Compared with the length of the hex string, so 32 characters means a 16-byte value.
     */
    private val AUTHENTICATION_LENGTH: Byte = 32

    internal val keyTags: MutableMap<ByteArrayKey, KeyTag>

    init {
        val keyStoreBytes = try {
            HexCodec.decode(hexData)
        } catch (ex: IllegalArgumentException) {
            // Only a decoding IllegalArgumentException becomes code 402; errors from
            // DigitalKeyStore.parse pass through unchanged.
            throw JustinException(402)
        }

        keyTags = DigitalKeyStore.parse(keyStoreBytes).toMutableMap()
    }

    fun buildHexData(): String {
        return DigitalKeyStore.serialize(keyTags)
    }

    internal fun containsKeyTag(tagId: ByteArrayKey): Boolean {
        return keyTags.containsKey(tagId)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as TagContainer
        // Two containers with the same tag ids but different tag values count as equal.
        return (keyTags.keys == that.keyTags.keys)
    }

    internal fun getKeyTag(tagId: ByteArrayKey): KeyTag? {
        return keyTags[tagId]
    }

    /**
     * This is the map's live key view, so removing an id from it also removes that entry from
     * keyTags.
     */
    internal val tagSet: MutableSet<ByteArrayKey>
        get() = keyTags.keys

    /**
     * Read-only in type only, because it is the same map object, so updates made through
     * updateKeyTag show through it.
     */
    internal val tags: Map<ByteArrayKey, KeyTag>
        get() = keyTags

    override fun hashCode(): Int {
        return keyTags.keys.map { it.hashCode() }.fold(0) { acc, hash -> acc * 17 + hash }
    }

    /**
     * Requires tag 0x02 to hold a hex value of exactly 32 characters and tag 0x01 to hold a
     * non-empty hex value of any length. For example, a 30-character value under 0x02 returns
     * false.
     */
    fun isValid(): Boolean {
        val authenticationIndexKey = ByteArrayKey(CommandTags.twoValue)
        val transportIndexKey = ByteArrayKey(CommandTags.oneValue)

        return keyTags.containsKey(authenticationIndexKey) &&
            !TextUtils.isEmpty(keyTags[authenticationIndexKey]!!.value) &&
            HexCodec.isHex(keyTags[authenticationIndexKey]!!.value) &&
            keyTags[authenticationIndexKey]!!.value.length == AUTHENTICATION_LENGTH.toInt() &&
            keyTags.containsKey(transportIndexKey) &&
            !TextUtils.isEmpty(keyTags[transportIndexKey]!!.value) &&
            HexCodec.isHex(keyTags[transportIndexKey]!!.value)
    }

    /**
     * Replaces any entry whose tag id has the same byte content, because ByteArrayKey compares
     * contents.
     */
    internal fun updateKeyTag(tag: KeyTag) {
        keyTags[tag.tagId] = tag
    }
}
