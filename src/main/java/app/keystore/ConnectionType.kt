package app.keystore

/** The connection a reader session runs over. */
enum class ConnectionType(private val description: String) : ResponseTransformer {
    DEFAULT("Bluetooth"),
    NETWORK("Network"),
    NFC_HCE("NFC");

    override fun getDefaultMessage(): String = description
}
