package app.keystore

/** A failure of the key storage, reported with its cause. */
class StorageException(exception: Exception, kind: Kind) :
    ApiDataBase(kind, "cause" to exception.javaClass.name, "message" to exception.message) {
    enum class Kind(override val eventName: String) : EventBase.EndpointPropertyResolver {
        LEGACY_KEY_MIGRATION("legacy_key_migration_failure")
    }
}
