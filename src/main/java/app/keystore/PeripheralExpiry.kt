/*
 * Acts as a callback whose argument is ignored. When it fires and peripherals is not empty, it
 * calls a static no-argument method found by reflection and passes the Long it returns to
 * removeExpired.
 */
package app.keystore

import java.lang.reflect.InvocationTargetException

class PeripheralExpiry<T>(val peripherals: Map<String, T>, val removeExpired: (Long) -> Unit) : Callback2<Void> {
    override fun onResult(v: Void?) {
        if (peripherals.isNotEmpty()) {
            // Calls a static no-argument method looked up by name and hands its result on.
            val method = Class.forName(
                StringDecoder.decodeWithThreeKeys(
                    "",
                    (XorKeyA.keyPart3() xor 0xe2ad92c6.toInt()).toChar(),
                    (XorKeyD.keyPart1() xor 0x478fad99).toChar(),
                    (XorKeyA.keyPart3() xor 0xe2ad92d3.toInt()).toChar()
                )
            ).getMethod(
                StringDecoder.decodeWithTwoKeys(
                    "",
                    (XorKeyB.keyPart4() xor 0xc160dc80.toInt()).toChar(),
                    (XorKeyD.keyPart1() xor 0x478fad1f).toChar()
                )
            )
            // Unwrapping InvocationTargetException lets the exception thrown inside the called
            // method propagate as itself.
            val result = try {
                method.invoke(null)
            } catch (e: InvocationTargetException) {
                throw e.cause!!
            }
            // A null or non-Long result makes this cast throw.
            removeExpired(result as Long)
        }
    }
}
