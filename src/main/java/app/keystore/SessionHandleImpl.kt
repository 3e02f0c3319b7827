package app.keystore

import android.content.Intent

/** Scan session handle of platforms from Android 10 on: state changes and broadcasts are only logged. */
class SessionHandleImpl : IntentDispatcher {
    private val logger = org.slf4j.LoggerFactory.getLogger(SessionHandleImpl::class.java)

    override fun onStateChanged(message: String) {
        logger.debug("state {}", message)
    }

    override fun onScanResult(message: String, intent: Intent) {
        logger.debug("scan result {} {}", message, intent.action)
    }

    override fun onBroadcast(message: String, intent: Intent) {
        logger.debug("broadcast {} {}", message, intent.action)
    }
}
