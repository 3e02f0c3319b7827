/*
 * Exposes the active key of a ReaderController as a Kotlin mutable property reference. The owner,
 * name and signature describe the property, while get and set forward to ReaderController's static
 * accessors using the controller passed to the constructor as receiver.
 */
package app.keystore

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/** Reads/writes the active key of the [ReaderController]. */
class ActiveKeyRef(controller: ReaderController) : MutablePropertyReference0(controller) {
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(ReaderController::class.java)
    override val name get() = decodeText("", (CharKeyOne.keyA() xor 0xB619712B.toInt()).toChar(), (CharKeyProvider.keyB() xor 0xE2AD92D6.toInt()).toChar())
    override fun getSignature(): String = decode("", (CharKeyOne.keyA() xor 0xB61971BC.toInt()).toChar(), (XorKeyC.keyC() xor 0xC160DC52.toInt()).toChar(), (XorKeyC.keyC() xor 0xC160DC9A.toInt()).toChar())

    override fun get(): Any? = ReaderController.getActiveKey(receiver as ReaderController)
    /**
     * A value that is not null and not a BleReaderController makes the cast throw
     * ClassCastException, so only that type or null reaches setActiveKey.
     */
    override fun set(value: Any?) { ReaderController.setActiveKey(receiver as ReaderController, value as BleReaderController?) }
}
