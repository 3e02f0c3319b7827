/*
 * Each call builds a new SeosReaderChannel from the keys and the handler's settings, and opens its
 * session before returning it.
 */
package app.keystore

import com.assaabloy.mobilekeys.api.MobileKeys

class CardSessionFactory(
    val handler: ExchangeHandler,
    val keys: MobileKeys
) : () -> SeosReaderChannel {
    override fun invoke(): SeosReaderChannel {
        val channel = SeosReaderChannel(keys, ExchangeHandler.getSettings(handler))
        channel.openSession()
        return channel
    }
}
