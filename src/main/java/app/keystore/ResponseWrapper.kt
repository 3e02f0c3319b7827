package app.keystore

import com.assaabloy.mobilekeys.api.ble.BleSessionReport

/** Reports the course of a reader session to the listener the SDK registered for it. */
class ResponseWrapper(private val listener: Listener?) {
    private var active = false

    /** Hears about reader sessions. */
    interface Listener {
        fun onSessionStarted()

        fun onSessionCompleted()

        fun onSessionReport(report: BleSessionReport, timeoutMillis: Long)
    }

    fun activate() {
        active = true
        listener?.onSessionStarted()
    }

    fun complete() {
        if (active) {
            active = false
            listener?.onSessionCompleted()
        }
    }

    fun reset() {
        active = false
    }

    fun handleResponse(report: BleSessionReport, timeoutMillis: Long) {
        listener?.onSessionReport(report, timeoutMillis)
    }
}
