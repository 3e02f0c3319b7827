/*
 * Wraps a ReaderController's ApplicationService as a bound Kotlin property reference. Reads and
 * writes go through ReaderController's static getApplicationService and setApplicationService,
 * using the captured receiver.
 */
package app.keystore

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class ReaderPropertyRef(receiver: ReaderController) : MutablePropertyReference0(receiver) {
    override fun get(): Any? {
        return ReaderController.getApplicationService(receiver as ReaderController)
    }
    override val name: String get() {
        // The name is decoded from three key-derived characters on each access, and the signature
        // below uses the same scheme.
        return StringDecoder2.decode("", (CharKeyOne.key() xor 0xb619717d.toInt()).toChar(), (XorKeyC.key() xor 0xc160dc74.toInt()).toChar(), (CharKeyOne.key() xor 0xb6197166.toInt()).toChar())
    }
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(ReaderController::class.java)
    }
    override fun getSignature(): String {
        return StringDecoder2.decode("", (CharKeyProvider.key() xor 0xe2ad923b.toInt()).toChar(), (XorKeyC.key() xor 0xc160dc0c.toInt()).toChar(), (XorKeyD.key() xor 0x478fad1f).toChar())
    }
    override fun set(value: Any?) {
        // Throws if value is null or of another type.
        ReaderController.setApplicationService(receiver as ReaderController, value as ApplicationService)
    }
}
