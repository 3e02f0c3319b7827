/*
 * Process-wide stopwatch: start() records the wall-clock time, and elapsedSeconds() formats the
 * time since then as seconds with two decimals, or zero before any start.
 */
package com.oblevex.justinmobile.obscured

object ElapsedTimer {

    private var startTimeMillis: Long? = null

    fun start() {
        startTimeMillis = System.currentTimeMillis()
    }

    fun elapsedSeconds(): String {
        val elapsed = if (startTimeMillis == null) 0L
                      else System.currentTimeMillis() - startTimeMillis!!
        return String.format("%.2f", elapsed / 1000.0)
    }
}
