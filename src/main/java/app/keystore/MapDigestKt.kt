/*
 * Joins items using this sequence as the separator, and reduces a map to a Base64 SHA-256 hash of
 * its entries, fed in the map's iteration order.
 */
package app.keystore

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.util.encoders.Base64

@JvmOverloads
fun <T> CharSequence.joinWith(items: Iterable<T>, transform: (T) -> String = { it.toString() }): String =
    items.joinToString(separator = this, transform = transform)

@JvmOverloads
fun <K, V> Map<K, V>.digest(itemDigester: (Map.Entry<K, V>) -> ByteArray = { "${it.key}${it.value}".toByteArray() }): String {
    val digest = SHA256Digest()
    // Entries are hashed as one unbroken byte stream, so with the default encoding "a1"→"2" and
    // "a"→"12" both contribute "a12".
    for (entry in this) {
        itemDigester(entry).let {
            digest.update(it, 0, it.size)
        }
    }
    val hash = ByteArray(digest.digestSize)
    digest.doFinal(hash, 0)
    return Base64.toBase64String(hash)
}
