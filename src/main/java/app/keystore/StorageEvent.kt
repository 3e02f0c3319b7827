package app.keystore

/** A failure of the data-storage cipher. */
class StorageEvent(type: Type) : ApiDataBase(type) {
    enum class Type(override val eventName: String) : EventBase.EndpointPropertyResolver {
        ENCRYPT_FAILURE("storage_encrypt_failure"),
        DECRYPT_FAILURE("storage_decrypt_failure")
    }
}
