/*
 * Top-level helpers: guards that return the checked value or call an error lambda typed Nothing,
 * conditional runners, null checks, and a Base64 SHA-256 digest over an iterable's bytes.
 */
package app.keystore

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.util.encoders.Base64

fun <T, U : T> runIfNotEqual(obj: T, expected: U, action: (T) -> Unit) {
    if (obj != expected) action(obj)
}

fun <T> singletonIterable(item: T): Iterable<T> = listOf(item)

/**
 * Null fails before the predicate runs; the default predicate accepts any non-null value.
 */
inline fun <T> requireMatching(obj: T, predicate: (T) -> Boolean = { true }, error: () -> Nothing): T =
    if (obj != null && predicate(obj)) obj else error()

// A Boolean must be true; any other value must be an instance of T.
inline fun <reified T> requireNotFalse(obj: T, error: () -> Nothing): T = when (obj) {
    is Boolean -> (obj.takeIf { it } ?: error()) as T
    is T -> obj
    else -> error()
}

inline fun <reified T> objectClassName() = T::class.java.simpleName

fun Any.simpleNameOf() = this::class.java.simpleName

/**
 * Returns true when value holds; otherwise error must throw or exit, since it returns Nothing.
 */
fun requireTrue(value: Boolean, error: () -> Nothing) = value.takeIf { it } ?: error()

inline fun <T> T?.requireNonNullMatching(predicate: (T) -> Boolean = { true }, error: () -> Nothing) =
    if (this != null && predicate(this)) this else error()

fun isNull(obj: Any?) = obj == null

fun <T, U : T> runIfEqual(obj: T, expected: U, action: (U) -> Unit) {
    if (obj == expected) action(obj as U)
}

/**
 * Stops at the first null from nextElement, which is not passed to action.
 */
fun <T : Any> forEachGenerated(
    nextElement: () -> T?,
    action: (T) -> Unit
) = generateSequence { nextElement() }
    .forEach(action)

inline fun <T> useResource(usingResource: ResourceGuard.() -> T) =
    ResourceGuard().use(usingResource)

/**
 * A null receiver matches only a null among others.
 */
fun <T> T?.inArray(vararg others: T) = others.contains(this)

fun CharSequence?.isNullOrEmpty() = this == null || isEmpty()

fun <T> Iterable<T>.sha256Base64(
    extractBytes: T.() -> ByteArray
): String {
    val digest = SHA256Digest()
    // Every item's bytes go into one digest in iteration order, so reordering changes the result;
    // an empty iterable hashes empty input.
    forEach { extractBytes(it).apply { digest.update(this, 0, size) } }
    return ByteArray(digest.digestSize)
        .apply { digest.doFinal(this, 0) }
        .let { Base64.toBase64String(it) }
}

fun requireTrueSupplier(predicate: () -> Boolean, error: () -> Nothing) =
    predicate().takeIf { it } ?: error()

inline fun <T, U> requirePairMatching(
    first: T,
    second: U,
    predicate: (T, U) -> Boolean = { _, _ -> true },
    error: () -> Nothing
): Pair<T, U> {
    // Both values must be non-null before the predicate sees them.
    return if (first != null && second != null && predicate(first, second)) {
        first to second
    } else error()
}

fun Any?.isNotNull() = this != null
