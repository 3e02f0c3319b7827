/*
 * Mutable property reference bound to one PropertyHost. Its get and set go to sessionState, the
 * same property SessionStatePropRef reaches. The owner reported is the PropertyHost class.
 */
package app.keystore

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class SessionLockPropRef(receiver: PropertyHost) :
    MutablePropertyReference0(receiver) {
    /**
     * Name and signature are decoded on each call from characters derived with the key sources.
     */
    override val name: String get() = StringDecoder2.decode(
        "", (CharKeySourceC.keyC() xor 0xC160DCC1.toInt()).toChar(), (XorKeyC.xorKey().code xor 0xB6197160.toInt()).toChar()
    )
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(PropertyHost::class.java)
    override fun getSignature(): String = StringDecoder2.decode(
        "", (XorKeyC.xorKey().code xor 0xB6197187.toInt()).toChar(), (CharKeySource.key() xor 0xE2AD92D3.toInt()).toChar()
    )
    override fun get(): Any? = (receiver as PropertyHost).sessionState
    /**
     * Values other than ConfigValue make the cast throw ClassCastException.
     */
    override fun set(value: Any?) { (receiver as PropertyHost).sessionState = value as ConfigValue }
}
