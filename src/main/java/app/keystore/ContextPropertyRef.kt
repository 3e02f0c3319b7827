/*
 * Exposes a BleReaderController field as a bound Kotlin property reference. Reads go through
 * getKeyStore and writes go through setConnectionManager. Name, owner and signature describe the
 * property to kotlin.reflect callers.
 */
package app.keystore

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class ContextPropertyRef(receiver: BleReaderController) : MutablePropertyReference0(receiver) {
    override fun get(): Any? {
        return BleReaderController.getKeyStore(receiver as BleReaderController)
    }
    override val name: String get() {
        // StringDecoder2 rebuilds the name on every call from characters XORed with key values, so
        // nothing is cached.
        return StringDecoder2.decodeText("", (XorKeyC.key() xor 0xc160dc4b.toInt()).toChar(), (CharKeyOne.key() xor 0xb6197165.toInt()).toChar())
    }
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(BleReaderController::class.java)
    }
    override fun getSignature(): String {
        return StringDecoder2.decodeText("", (XorKeyC.key() xor 0xc160dcdd.toInt()).toChar(), (XorKeyD.key() xor 0x478fad1b).toChar())
    }
    override fun set(value: Any?) {
        BleReaderController.setConnectionManager(receiver as BleReaderController, value as BleConnectionManager)
    }
}
