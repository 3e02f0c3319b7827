/*
 * Mutable property reference bound to one PropertyHost, reading and writing its sessionState. Its
 * name and signature come from StringDecoder2.decodeTriple rather than decode.
 */
package app.keystore

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class SessionStatePropRef(receiver: PropertyHost) :
    MutablePropertyReference0(receiver) {
    /**
     * Each decode takes three characters, each computed by XOR of a key source with a constant.
     */
    override val name: String get() = StringDecoder2.decodeTriple(
        "", (CharKeySourceD.keyD().code xor 0x478FADC8).toChar(), (CharKeySource.key() xor 0xE2AD92D8.toInt()).toChar(), (CharKeySourceD.keyD().code xor 0x478FAD18).toChar()
    )
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(PropertyHost::class.java)
    override fun getSignature(): String = StringDecoder2.decodeTriple(
        "", (XorKeyC.xorKey().code xor 0xB6197155.toInt()).toChar(), (CharKeySource.key() xor 0xE2AD920E.toInt()).toChar(), (CharKeySourceD.keyD().code xor 0x478FAD1E).toChar()
    )
    override fun get(): Any? = (receiver as PropertyHost).sessionState
    /**
     * A non-ConfigValue value makes this cast throw ClassCastException.
     */
    override fun set(value: Any?) { (receiver as PropertyHost).sessionState = value as ConfigValue }
}
