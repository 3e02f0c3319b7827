/*
 * Implements Store so that adding an event submits it through the event's accessor, while the
 * other store operations accept their arguments and do nothing.
 */
package app.keystore

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class EventLogger : Store {

    private val logger: Logger = LoggerFactory.getLogger(EventLogger::class.java)

    override fun bindAccessor(
        code: EventBase.Accessor
    ) {
    }

    override fun add(
        event: EventBase
    ) {
        event.accessor.submit()
    }


    override fun putValue(
        key: String,
        value: Int
    ) {
        value as Any?
    }


    override fun remove(
        key: String
    ) {
    }

    override fun clear() {
    }

}
