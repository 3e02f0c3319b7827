/*
 * Exposes given bytes and kind as an AkeSetupHolder; the array is shared, not copied.
 */
package app.keystore

open class KeyData(private val bytes: ByteArray, private val type: AkeSetupHolder.Kind) :
    AkeSetupHolder {
    override val data: ByteArray
        get() = bytes
    override val kind: AkeSetupHolder.Kind
        get() = type
}
