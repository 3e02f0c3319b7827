package com.oblevex.justinmobile.sdk.util.commons.util.logger

/**
 * Logger interface
 */
interface ILogger {

    /**
     * Get logger name
     */
    fun getName(): String

    /**
     * Set logger name
     */
    fun setName(name: String)

    /**
     * Log simple debug message
     */
    fun debug(msg: String)

    /**
     * Log debug message with exception
     */
    fun debug(msg: String, cause: Throwable)

    /**
     * Log info simple message
     */
    fun info(msg: String)

    /**
     * Log info message with exception
     */
    fun info(msg: String, cause: Throwable)

    /**
     * Log warning message
     */
    fun warn(msg: String)

    /**
     * Log warning message with exception
     */
    fun warn(msg: String, cause: Throwable)

    /**
     * Log error message
     */
    fun error(msg: String)

    /**
     * Log error message with exception
     */
    fun error(msg: String, cause: Throwable)
}
