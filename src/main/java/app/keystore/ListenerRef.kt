/*
 * Exposes the listener of a ReaderController as a mutable property reference. Get and set delegate
 * to ReaderController's static listener accessors on the bound receiver, while owner, name and
 * signature supply the reflective metadata.
 */
package app.keystore

import com.assaabloy.mobilekeys.api.ble.SessionState
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/** Reads/writes the listener of the [ReaderController]. */
class ListenerRef(controller: ReaderController) : MutablePropertyReference0(controller) {
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(ReaderController::class.java)
    /**
     * Name and signature are rebuilt on every access by passing characters computed from the key
     * functions into decodeText.
     */
    override val name get() = decodeText("", (XorKeyD.keyD() xor 0x478FADA9).toChar(), (CharKeyOne.keyA() xor 0xB6197165.toInt()).toChar())
    override fun getSignature(): String = decodeText("", (XorKeyD.keyD() xor 0x478FADF0).toChar(), (CharKeyOne.keyA() xor 0xB6197164.toInt()).toChar())

    override fun get(): Any? = ReaderController.getListener(receiver as ReaderController)
    /**
     * A non-null value other than a SessionState fails the cast with ClassCastException before
     * setListener runs.
     */
    override fun set(value: Any?) { ReaderController.setListener(receiver as ReaderController, value as SessionState?) }
}
