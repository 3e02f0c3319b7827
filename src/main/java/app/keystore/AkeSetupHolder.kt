package app.keystore

/** Data of a key-exchange (AKE) setup step and what it is. */
interface AkeSetupHolder {
    val data: ByteArray

    val kind: Kind

    enum class Kind {
        KEY,
        CERTIFICATE
    }
}
