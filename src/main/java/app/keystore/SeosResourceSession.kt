/*
 * Runs an APDU exchange over a SeosResource: each command read from the resource goes through an
 * ExchangeHandler, and its reply is written back. The resource and the handler are registered with
 * a ResourceGuard, which use closes on exit. The result is true on completion or false after a
 * SeosResourceException.
 */
package app.keystore

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.SeosResource
import com.assaabloy.mobilekeys.api.SeosResourceException
import com.assaabloy.seos.access.apdu.StatusWord

object SeosResourceSession {
    @JvmStatic
    fun createStatusHandler(
        keys: MobileKeys,
        session: ReaderConnection,
        transformer: ResponseTransformer
    ) =
        ExchangeHandler(keys, session, transformer)

    @JvmStatic
    fun exchangeApdus(
        keys: MobileKeys,
        session: ReaderConnection,
        resource: SeosResource,
        transformer: ResponseTransformer
    ) =
        ResourceGuard().use {
            it.register(resource)
            val handler = it.register(createStatusHandler(keys, session, transformer))
            try {
                resource.open()
                // Reads continue until the reader returns null, and each reply is written before
                // the next read.
                generateSequence(ResourceReader(resource)).forEach { command ->
                    resource.write(handler.process(command))
                }
                true
            } catch (err: SeosResourceException) {
                // Reset comes first, then UNKNOWN is transmitted, and any non-null result is
                // posted.
                session.reset()
                session.transmit(StatusWord.UNKNOWN)?.also(session.eventManager::post)
                false
            }
        }
}
