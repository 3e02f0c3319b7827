package app.keystore

/** The SDK object as the reader sessions see it: who hears about sessions, and the event store. */
interface BleMobileKeys {
    fun getEventSource(): ResponseWrapper.Listener

    fun responseHandler(): ResponseWrapper.Listener

    fun store(): Store?
}
