/*
 * Presents a ReaderController's action value as a mutable property reference bound to one
 * controller. Reads and writes use ReaderController.getAction and setAction, the same accessors as
 * ActionPropertyRef. Only the inputs used to decode the name and signature differ.
 */
package app.keystore

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class ReaderPropertyRef2(receiver: ReaderController) : MutablePropertyReference0(receiver) {
    public override fun get(): Any? {
        return ReaderController.getAction(this.receiver as ReaderController)
    }

    override val name: String get() {
        return StringDecoder.decode(
            "",
            (key2() xor -491941304).toChar(),
            (key3() xor 1200598347).toChar(),
            (key4() xor -1050616674).toChar()
        )
    }

    public override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(ReaderController::class.java)
    }

    public override fun getSignature(): String {
        return StringDecoder.decodeText(
            "",
            (key2() xor -491941148).toChar(),
            (key2() xor -491941161).toChar()
        )
    }

    public override fun set(value: Any?) {
        // A value that is not a ConfigValue throws ClassCastException before any write happens.
        ReaderController.setAction(this.receiver as ReaderController, value as ConfigValue)
    }
}
