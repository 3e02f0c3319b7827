/*
 * Mutable property reference bound to one ConfigValue, whose get and set read and write its
 * keyStore. The owner reported is the ConfigValue class.
 */
package app.keystore

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class ReaderStatePropRef(receiver: ConfigValue) :
    MutablePropertyReference0(receiver) {
    /**
     * Name and signature are rebuilt by StringDecoder2 on every call, from characters computed
     * with the key sources.
     */
    override val name: String get() = StringDecoder2.decode(
        "", (CharKeySourceC.keyC() xor 0xC160DCA3.toInt()).toChar(), (XorKeyC.xorKey().code xor 0xB6197161.toInt()).toChar()
    )
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(ConfigValue::class.java)
    override fun getSignature(): String = StringDecoder2.decode(
        "", (XorKeyC.xorKey().code xor 0xB6197130.toInt()).toChar(), (CharKeySourceC.keyC() xor 0xC160DC9E.toInt()).toChar()
    )
    override fun get(): Any? = (receiver as ConfigValue).keyStore
    /**
     * A value of any other type makes the cast throw ClassCastException.
     */
    override fun set(value: Any?) { (receiver as ConfigValue).keyStore = value as BleConnectionManager }
}
