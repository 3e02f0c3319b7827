/*
 * Binds a ReaderController's trigger value to a mutable property reference. Get delegates to
 * ReaderController.getTrigger and set delegates to setTrigger. The owner is the ReaderController
 * class, and StringDecoder produces the name and signature on each access.
 */
package app.keystore

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class TriggerPropertyRef(receiver: ReaderController) : MutablePropertyReference0(receiver) {
    public override fun get(): Any? {
        return ReaderController.getTrigger(this.receiver as ReaderController)
    }

    override val name: String get() {
        return StringDecoder.decode(
            "",
            (key3() xor 1200598387).toChar(),
            (key2() xor -491941245).toChar(),
            (key4() xor -1050616675).toChar()
        )
    }

    public override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(ReaderController::class.java)
    }

    public override fun getSignature(): String {
        return StringDecoder.decodeText(
            "",
            (key3() xor 1200598419).toChar(),
            (key2() xor -491941167).toChar()
        )
    }

    public override fun set(value: Any?) {
        // Unlike the action references, this one stores a StoredValue, and a value of any other
        // type throws ClassCastException.
        ReaderController.setTrigger(this.receiver as ReaderController, value as StoredValue)
    }
}
