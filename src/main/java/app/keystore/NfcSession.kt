package app.keystore

import android.content.Context

/** Delivers the events of an NFC (HCE) session on the SDK's event bus. */
class NfcSession private constructor(private val context: Context) : ReaderConnection.Dispatcher {
    override fun dispatch(event: Any) {
        EventBus.getInstance(context).post(event)
    }

    companion object {
        @JvmStatic
        fun forService(service: NfcKeyService): NfcSession = NfcSession(service)
    }
}
