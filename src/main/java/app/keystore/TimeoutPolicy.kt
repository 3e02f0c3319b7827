/*
 * A single-method clock, which ConnectionHandle reads for its timing.
 */
package app.keystore

fun interface TimeoutPolicy {
    fun now(): Long
}
