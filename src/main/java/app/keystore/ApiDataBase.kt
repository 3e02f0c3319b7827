package app.keystore

/**
 * Base [EventBase] implementation holding an accessor and a map of values built from pairs.
 */
open class ApiDataBase(
        override val accessor: EventBase.EndpointPropertyResolver,
        vararg values: Pair<String, *>
) : EventBase {
    /**
     * Data associated with an event.
     */
    final override val values: Map<String, Any?>

    /**
     * Default values of this event; empty unless overridden.
     */
    override fun getDefaults(): Map<String, Number> = emptyMap()

    init {
        this.values = values.toMap()
    }

    constructor(errorCode: ErrorCodeBase.Code, vararg values: Pair<String, *>) :
        this(errorCode as EventBase.EndpointPropertyResolver, *values)
}
