package app.keystore

/** Elapsed time of a vault write, in milliseconds. */
class ErrorCodes(elapsedMillis: Int) : ApiDataBase(EventBase.NamedEvent("vault_write_time"), "elapsed" to elapsedMillis) {

    /** Failure events of the endpoint jobs. */
    enum class Keys(override val eventName: String) : EventBase.EndpointPropertyResolver {
        EXCEPTION_FAILURE("exception_failure"),
        STATUS_FAILURE("status_failure"),
        STEP_FAILURE("step_failure")
    }
}
