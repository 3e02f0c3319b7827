/*
 * Bound property reference on a ReaderController whose get and set go through
 * getApplicationService and setApplicationService. Owner, name and signature describe the property
 * for reflection.
 */
package app.keystore

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class SessionPropertyRef(receiver: ReaderController) : MutablePropertyReference0(receiver) {
    override fun get(): Any? {
        return ReaderController.getApplicationService(receiver as ReaderController)
    }
    override val name: String get() {
        // StringDecoder2 recomputes the name and signature on every call rather than storing them.
        return StringDecoder2.decodeText("", (CharKeyProvider.key() xor 0xe2ad9224.toInt()).toChar(), (CharKeyOne.key() xor 0xb6197160.toInt()).toChar())
    }
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(ReaderController::class.java)
    }
    override fun getSignature(): String {
        return StringDecoder2.decode("", (CharKeyProvider.key() xor 0xe2ad926a.toInt()).toChar(), (CharKeyOne.key() xor 0xb619718e.toInt()).toChar(), (CharKeyProvider.key() xor 0xe2ad92d1.toInt()).toChar())
    }
    override fun set(value: Any?) {
        // The cast throws if value is null or is not an ApplicationService.
        ReaderController.setApplicationService(receiver as ReaderController, value as ApplicationService)
    }
}
