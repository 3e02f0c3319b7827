/*
 * Hands out loggers for classes or names; every call returns a new LogcatLogger, whatever class,
 * name or custom type was given.
 */
package com.oblevex.justinmobile.sdk.util.commons.util.logger

import com.oblevex.justinmobile.obscured.LogcatLogger
import com.oblevex.justinmobile.obscured.nameOf
import kotlin.jvm.JvmStatic

object LoggerFactory {

    private var currentLoggerType: Class<*>? = null

    @JvmStatic
    fun getLogcatLogger(clazz: Class<*>): ILogger = LogcatLogger()

    @JvmStatic
    fun <T> setCustomLoggerType(type: Class<T>) where T : ILogger {
        // Custom logger types are not applied; the logcat logger is always used.
    }

    /**
     * The name derived through nameOf does not affect the logger returned.
     */
    @JvmStatic
    fun getLogger(clazz: Class<*>): ILogger =
        getLogger(clazz.nameOf())

    @JvmStatic
    fun getLogger(name: String): ILogger =
        LogcatLogger()
}
