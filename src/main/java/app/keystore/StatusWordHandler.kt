/*
 * Turns an ExchangeHandler's transport into a status-word function that transmits the word, posts
 * a non-null result, and returns null when none comes back.
 */
package app.keystore

import com.assaabloy.seos.access.apdu.StatusWord

class StatusWordHandler(private val handler: ExchangeHandler) : (StatusWord) -> Unit? {
    override fun invoke(word: StatusWord): Unit? = ExchangeHandler.getTransport(handler).transmit(word)?.let {
        ExchangeHandler.getTransport(handler).eventManager.post(it)
        Unit
    }
}
