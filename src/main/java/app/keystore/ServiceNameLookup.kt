/*
 * Wraps Context.getSystemService as a one-argument Kotlin function reference bound to the given
 * Context, so it can be passed where a Function1<String, Any?> is expected. Its reflective name
 * and signature are built at runtime by StringDecoder from key values XORed with constants.
 */
package app.keystore

import android.content.Context
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class ServiceNameLookup(context: Context) : FunctionReference(1, context), Function1<String, Any?> {
    override val name: String
        get() = StringDecoder.decode("",
            (FirstCharKey.value() xor 0xc160dc2b.toInt()).toChar(),
            (SecondCharKey.value() xor 0xe2ad9247.toInt()).toChar(),
            (SecondCharKey.value() xor 0xe2ad92d0.toInt()).toChar())

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(Context::class.java)
    }

    override fun getSignature(): String {
        return StringDecoder.decodeText("",
            (ThirdCharKey.value() xor 0x478fad73).toChar(),
            (ThirdCharKey.value() xor 0x478fad1b).toChar())
    }

    override fun invoke(serviceName: String): Any? {
        // The receiver is the Context bound in the constructor, and the result is null for an
        // unknown service name.
        return (receiver as Context).getSystemService(serviceName)
    }
}
