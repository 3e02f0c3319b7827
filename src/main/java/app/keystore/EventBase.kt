package app.keystore

import org.slf4j.LoggerFactory

/**
 * An SDK event: what it is ([accessor]), its values and their defaults.
 */
interface EventBase {
    val accessor: EndpointPropertyResolver

    val values: Map<String, Any?>

    fun getDefaults(): Map<String, Number>

    val key: String
        get() = accessor.key

    fun eventCode(): ErrorCodeBase.EventCode = ErrorCodeBase.EventCode.of(accessor.eventName)

    /** Names an event for the analytics tools. */
    interface Accessor {
        val key: String

        val eventName: String
    }

    /** Names an event and hands it to the log. */
    interface EndpointPropertyResolver : Accessor {
        override val key: String
            get() = eventName

        fun describe(): String = eventName

        fun submit() {
            LoggerFactory.getLogger(EventBase::class.java).debug(describe())
        }

        companion object {
            val defaultAccessor: EndpointPropertyResolver = NamedEvent("default")
            val defaultBagAccessor: EndpointPropertyResolver = NamedEvent("default_bag")
            val keyAccessor: EndpointPropertyResolver = NamedEvent("keyed")
        }
    }

    /** An event that is only its name. */
    class NamedEvent(override val eventName: String) : EndpointPropertyResolver
}
