package com.oblevex.justinmobile.obscured

import android.util.Log
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger

/**
 * [ILogger] writing to logcat.
 */
class LogcatLogger : ILogger {
    private var name = "JustinMobile"

    override fun getName(): String = name

    override fun setName(name: String) {
        this.name = name
    }

    override fun debug(msg: String) {
        Log.d(name, msg)
    }

    override fun debug(msg: String, cause: Throwable) {
        Log.d(name, msg, cause)
    }

    override fun info(msg: String) {
        Log.i(name, msg)
    }

    override fun info(msg: String, cause: Throwable) {
        Log.i(name, msg, cause)
    }

    override fun warn(msg: String) {
        Log.w(name, msg)
    }

    override fun warn(msg: String, cause: Throwable) {
        Log.w(name, msg, cause)
    }

    override fun error(msg: String) {
        Log.e(name, msg)
    }

    override fun error(msg: String, cause: Throwable) {
        Log.e(name, msg, cause)
    }
}
