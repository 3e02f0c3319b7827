package app.keystore

/** A failure while opening or migrating the SDK's stores. */
class ConnectionErrorWrapper : ApiDataBase {
    constructor(exception: Exception, kind: ErrorKind) : super(kind, "cause" to exception.javaClass.name)

    constructor(exception: Exception, type: ErrorType) : super(type, "cause" to exception.javaClass.name)

    enum class ErrorKind(override val eventName: String) : EventBase.EndpointPropertyResolver {
        MIGRATION_FAILED("migration_failed")
    }

    enum class ErrorType(override val eventName: String) : EventBase.EndpointPropertyResolver {
        GENERIC("storage_open_failed")
    }
}
