package app.keystore

import com.assaabloy.seos.access.apdu.StatusWord

class StatusWordHandler(private val handler: ExchangeHandler) : (StatusWord) -> Unit? {
    override fun invoke(word: StatusWord): Unit? = handler.transport.transmit(word)?.let {
        handler.transport.eventManager.post(it)
        Unit
    }
}
