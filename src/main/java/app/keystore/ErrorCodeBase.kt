package app.keystore

/**
 * Base of the error events: an event named by its code, with the values that describe the failure.
 */
open class ErrorCodeBase(
    accessor: EventBase.EndpointPropertyResolver,
    vararg values: Pair<String, *>
) : ApiDataBase(accessor, *values) {

    /** Codes of the key-exchange (AKE) results. */
    class Code(override val eventName: String) : EventBase.EndpointPropertyResolver {
        companion object {
            val EMPTY = Code("ake_empty")
            val HTTP_STATUS = Code("ake_http_status")
            val LIMIT = Code("ake_limit")
            val codeTable = Code("settings")

            fun create(name: String): Code = Code(name)
        }
    }

    /** Default-value tables of the property bags. */
    enum class Defaults(override val eventName: String) : EventBase.EndpointPropertyResolver {
        DEFAULT("defaults"),
        READER("reader_defaults")
    }

    /** Events counted by the statistics reporter. */
    enum class EventCode(private val eventName: String) {
        MIGRATIONS("migrations"),
        POLL("poll_error"),
        SEQUENCED("sequenced_error"),
        EXCEPTION_FAILURE("exception_failure"),
        STATUS_FAILURE("status_failure"),
        STEP_FAILURE("step_failure"),
        OTHER("other");

        fun eventName(): String = eventName

        companion object {
            fun of(name: String): EventCode = values().firstOrNull { it.eventName == name } ?: OTHER
        }
    }

    enum class Keys(override val eventName: String) : EventBase.EndpointPropertyResolver {
        MIGRATIONS("migrations"),
        POLL("poll_error"),
        SEQUENCED("sequenced_error"),
        EXCEPTION_FAILURE("exception_failure"),
        STATUS_FAILURE("status_failure"),
        STEP_FAILURE("step_failure")
    }

    /** General session events. */
    object General : EventBase.EndpointPropertyResolver {
        override val eventName: String = "session"
    }

    /** Numeric status events. */
    object Companion : EventBase.EndpointPropertyResolver {
        override val eventName: String = "numeric_status"
    }
}
