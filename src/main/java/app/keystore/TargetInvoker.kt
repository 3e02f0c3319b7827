/*
 * Lets an NfcKeyService be passed wherever a () -> Any? is expected. Calling it ends that
 * service's session through NfcKeyService.endSessionFor and then returns Unit. The name, owner and
 * signature overrides supply the metadata that FunctionReference reports when the reference is
 * inspected or compared.
 */
package app.keystore

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Bound callable reference that runs the target call on the receiving service.
class TargetInvoker(service: NfcKeyService) : FunctionReference(0, service), () -> Any? {

    override val name: String
        get() = ObfuscatedStrings.decode(
            "",
            (StringKeySource.key() xor 0x478fad16).toChar(),
            (StringKeySource.key() xor 0x478fad26).toChar(),
            (StringKeySource.key() xor 0x478fad1d).toChar()
        )

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(NfcKeyService::class.java)

    override fun getSignature(): String = ObfuscatedStrings.decode(
        "",
        (StringSaltSource.salt() xor 0xc160dc7f.toInt()).toChar(),
        (StringKeySource.key() xor 0x478fadb8).toChar(),
        (StringSaltSource.salt() xor 0xc160dc9d.toInt()).toChar()
    )

    override fun invoke(): Any? {
        invokeTarget()
        return Unit
    }

    fun invokeTarget() {
        // The receiver is the service passed to the constructor, so this cast always holds.
        NfcKeyService.endSessionFor(receiver as NfcKeyService)
    }
}
