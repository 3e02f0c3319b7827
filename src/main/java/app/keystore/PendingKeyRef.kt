/*
 * Exposes the key store of a BleReaderController as a mutable property reference. Its owner points
 * at BleReaderController, and get and set delegate to the static getKeyStore and setKeyStore on
 * the bound receiver.
 */
package app.keystore

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/** Reads/writes the pending key store of the [BleReaderController]. */
class PendingKeyRef(controller: BleReaderController) : MutablePropertyReference0(controller) {
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(BleReaderController::class.java)
    override val name get() = decodeText("", (CharKeyProvider.keyB() xor 0xE2AD9214.toInt()).toChar(), (XorKeyC.keyC() xor 0xC160DC9D.toInt()).toChar())
    override fun getSignature(): String = decode("", (XorKeyC.keyC() xor 0xC160DC66.toInt()).toChar(), (XorKeyD.keyD() xor 0x478FAD3D).toChar(), (CharKeyOne.keyA() xor 0xB6197164.toInt()).toChar())

    override fun get(): Any? = BleReaderController.getKeyStore(receiver as BleReaderController)
    /**
     * Values that are neither null nor a BleConnectionManager fail the cast before setKeyStore is
     * reached.
     */
    override fun set(value: Any?) { BleReaderController.setKeyStore(receiver as BleReaderController, value as BleConnectionManager?) }
}
