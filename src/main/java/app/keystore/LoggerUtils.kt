/*
 * Builds SLF4J loggers named by class alone or by class plus an instance's identity hash.
 */
@file:JvmName("LoggerUtils")

package app.keystore

import org.slf4j.Logger
import org.slf4j.LoggerFactory

inline fun <reified T : Any> loggerFor(instance: T): Logger =
    LoggerFactory.getLogger("${T::class.java.simpleName}${identityHex(instance)}")

/**
 * Treats the value as unsigned and pads it to eight digits, so -1 gives ffffffff and 255 gives
 * 000000ff.
 */
fun toPaddedHex(i: Int): String =
    i.toLong().and(0xFFFFFFFFL).toString(16).padStart(8, '0')

fun <T> identityHex(instance: T): String = toPaddedHex(System.identityHashCode(instance))

inline fun <reified T : Any> defaultLogger(instance: T): Logger = LoggerFactory.getLogger(T::class.java)!!
