/*
 * Mutable property reference bound to a ReaderController. Its getter and setter read and write the
 * controller's listener through ReaderController.getListener and setListener, the same pair
 * ListenerRef uses, while its name and signature come from decode.
 */
package app.keystore

import com.assaabloy.mobilekeys.api.ble.SessionState
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/** Reads/writes the listener of the [ReaderController]. */
class ModeRef(controller: ReaderController) : MutablePropertyReference0(controller) {
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(ReaderController::class.java)
    override val name get() = decode("", (XorKeyD.keyD() xor 0x478FAD1E).toChar(), (XorKeyD.keyD() xor 0x478FADC2).toChar(), (XorKeyC.keyC() xor 0xC160DC9C.toInt()).toChar())
    override fun getSignature(): String = decode("", (CharKeyProvider.keyB() xor 0xE2AD92E0.toInt()).toChar(), (XorKeyD.keyD() xor 0x478FAD15).toChar(), (XorKeyC.keyC() xor 0xC160DC9A.toInt()).toChar())

    override fun get(): Any? = ReaderController.getListener(receiver as ReaderController)
    /**
     * Only a SessionState or null is accepted here; anything else throws ClassCastException at the
     * cast.
     */
    override fun set(value: Any?) { ReaderController.setListener(receiver as ReaderController, value as SessionState?) }
}
