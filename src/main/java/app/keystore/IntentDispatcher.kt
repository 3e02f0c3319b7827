package app.keystore

import android.content.Intent

/** Receives the scan service's state changes and broadcasts. */
interface IntentDispatcher : SessionHandle {
    fun onStateChanged(message: String)

    fun onScanResult(message: String, intent: Intent)

    fun onBroadcast(message: String, intent: Intent)
}
