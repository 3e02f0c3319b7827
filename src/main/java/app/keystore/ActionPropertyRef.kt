/*
 * Exposes a ReaderController's action value as a mutable Kotlin property reference bound to one
 * receiver instance. Reads and writes go through the static accessors ReaderController.getAction
 * and setAction. The name and signature strings are rebuilt by StringDecoder on every access.
 */
package app.keystore

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class ActionPropertyRef(receiver: ReaderController) : MutablePropertyReference0(receiver) {
    public override fun get(): Any? {
        return ReaderController.getAction(this.receiver as ReaderController)
    }

    override val name: String get() {
        return StringDecoder.decodeText(
            "",
            (key1() xor -1239846533).toChar(),
            (key2() xor -491941162).toChar()
        )
    }

    public override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(ReaderController::class.java)
    }

    public override fun getSignature(): String {
        return StringDecoder.decode(
            "",
            (key1() xor -1239846446).toChar(),
            (key2() xor -491941340).toChar(),
            (key2() xor -491941162).toChar()
        )
    }

    public override fun set(value: Any?) {
        // The cast throws ClassCastException for anything other than a ConfigValue, so setAction
        // never receives a different type.
        ReaderController.setAction(this.receiver as ReaderController, value as ConfigValue)
    }
}
