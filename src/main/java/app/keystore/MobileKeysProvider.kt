package app.keystore

/** The SDK object that holds the handle which lets one card session run at a time. */
interface MobileKeysProvider {
    fun connectionHandle(): ConnectionHandle
}
