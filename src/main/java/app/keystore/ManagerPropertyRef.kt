/*
 * Bound mutable property reference over a BleReaderController, read through getKeyStore and
 * written through setConnectionManager. StringDecoder2 produces its name and signature strings
 * when they are asked for.
 */
package app.keystore

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class ManagerPropertyRef(receiver: BleReaderController) : MutablePropertyReference0(receiver) {
    override fun get(): Any? {
        return BleReaderController.getKeyStore(receiver as BleReaderController)
    }
    override val name: String get() {
        return StringDecoder2.decode("", (XorKeyC.key() xor 0xc160dca6.toInt()).toChar(), (CharKeyProvider.key() xor 0xe2ad9255.toInt()).toChar(), (XorKeyD.key() xor 0x478fad1f).toChar())
    }
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(BleReaderController::class.java)
    }
    override fun getSignature(): String {
        return StringDecoder2.decodeText("", (CharKeyProvider.key() xor 0xe2ad9220.toInt()).toChar(), (CharKeyOne.key() xor 0xb619716e.toInt()).toChar())
    }
    override fun set(value: Any?) {
        // The cast throws if value is null or is not a BleConnectionManager, so set only accepts
        // that type.
        BleReaderController.setConnectionManager(receiver as BleReaderController, value as BleConnectionManager)
    }
}
