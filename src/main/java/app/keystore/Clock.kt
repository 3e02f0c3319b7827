/*
 * Milliseconds from the monotonic nanoTime clock; only differences between readings mean anything.
 */
@file:JvmName("Clock")

package app.keystore

fun currentMillis(): Long = System.nanoTime() / 1_000_000
