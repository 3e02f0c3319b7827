package app.keystore

/** The SDK object that gives the signer of BLE sessions. */
interface SignerSource {
    fun signer(): Signer
}
