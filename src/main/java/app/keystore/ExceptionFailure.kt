/*
 * Builds an error record for a caught exception by passing the EXCEPTION_FAILURE code and two
 * key/value pairs to the base constructor: the exception's stack trace text and the transformer's
 * default message. The key names are companion properties, and the constructor reads them, so the
 * companion is initialized before the first record is built.
 */
package app.keystore

import app.keystore.ErrorCodes.Keys

class ExceptionFailure constructor(transformer: ResponseTransformer, exception: Exception) : ErrorCodeBase(
    Keys.EXCEPTION_FAILURE,
    CAUSE_KEY to exception.getStackTraceString(),
    MESSAGE_KEY to transformer.getDefaultMessage(),
) {
    /**
     * Property initializers run in textual order before the init block, so the constructor sees
     * the values assigned in init, not the ones set by the initializers.
     */
    companion object Marker {
        private var CAUSE_KEY: String = StringCipher.decodeWithThreeKeys(
            "",
            (SecondKeySource.key() xor 0x478fadac).toChar(),
            (FirstKeySource.key() xor 0xe2ad927d.toInt()).toChar(),
            (ThirdKeySource.key() xor 0xc160dc9d.toInt()).toChar(),
        )
        private var MESSAGE_KEY: String = StringCipher.decodeWithThreeKeys(
            "",
            (ThirdKeySource.key() xor 0xc160dcf7.toInt()).toChar(),
            (FirstKeySource.key() xor 0xe2ad92f6.toInt()).toChar(),
            (ThirdKeySource.key() xor 0xc160dc9d.toInt()).toChar(),
        )

        // The keys are decoded again once the companion exists.
        init {
            CAUSE_KEY = StringCipher.decodeWithTwoKeys(
                "",
                (FirstKeySource.key() xor 0xe2ad9246.toInt()).toChar(),
                (SecondKeySource.key() xor 0x478fad1d).toChar(),
            )
            MESSAGE_KEY = StringCipher.decodeWithTwoKeys(
                "",
                (ThirdKeySource.key() xor 0xc160dccc.toInt()).toChar(),
                (ThirdKeySource.key() xor 0xc160dc9c.toInt()).toChar(),
            )
        }
    }
}
