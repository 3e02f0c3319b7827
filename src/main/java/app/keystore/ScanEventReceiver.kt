package app.keystore

import android.content.Intent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ScanEventReceiver : IntentDispatcher {
    val logger: Logger = LoggerFactory.getLogger(ScanEventReceiver::class.java)
    val tag: String = StringDecoder.decodeText("", (XorKeyC.key() xor 0xc160dc51.toInt()).toChar(), (XorKeyD.key() xor 0x478fad1a).toChar())

    override fun onStateChanged(message: String) {
    }

    override fun onScanResult(message: String, intent: Intent) {
    }

    override fun onBroadcast(message: String, intent: Intent) {
    }
}
