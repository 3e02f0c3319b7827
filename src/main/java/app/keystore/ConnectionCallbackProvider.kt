package app.keystore

/** The SDK object that hears about NFC reader sessions. */
interface ConnectionCallbackProvider {
    fun connectionCallback(): ResponseWrapper.Listener
}
