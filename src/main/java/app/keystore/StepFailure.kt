/*
 * Builds an error record for a multi-step process from the STEP_FAILURE code, the list of steps
 * already finished and the name of the step that failed.
 */
package app.keystore

import app.keystore.ErrorCodes.Keys

class StepFailure constructor(
    finishedSteps: List<String>,
    failedStep: String,
) : ErrorCodeBase(
    Keys.STEP_FAILURE,
    StringCipher.decodeWithTwoKeys(
        "",
        (FourthKeySource.key() xor 0xb61971bd.toInt()).toChar(),
        (FirstKeySource.key() xor 0xe2ad92d3.toInt()).toChar(),
    ) to finishedSteps,
    StringCipher.decodeWithTwoKeys(
        "",
        (SecondKeySource.key() xor 0x478fad85).toChar(),
        (0xe2ad92d6.toInt() xor FirstKeySource.key()).toChar(),
    ) to failedStep,
) {
    companion object Marker {
        @JvmField
        val IDENTIFIER: String = StringCipher.decodeWithTwoKeys(
            "",
            (FirstKeySource.key() xor 0xe2ad9244.toInt()).toChar(),
            (SecondKeySource.key() xor 0x478fad17).toChar(),
        )
    }
}
