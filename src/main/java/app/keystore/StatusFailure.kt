/*
 * Builds an error record for a failed HTTP exchange by passing the STATUS_FAILURE code and two
 * key/value pairs, the HTTP status and a status value, to the base constructor. Both key names are
 * companion properties, and the init block overwrites their initializer values before any
 * constructor can read them.
 */
package app.keystore

import app.keystore.ErrorCodes.Keys
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class StatusFailure : ErrorCodeBase {
    /**
     * Without an internal error code the status entry holds the Int 0, whereas the other
     * constructor stores a String there.
     */
    constructor(httpStatus: Int) : super(
        Keys.STATUS_FAILURE,
        HTTP_STATUS_KEY to httpStatus,
        STATUS_KEY to 0,
    )

    /**
     * The status entry holds the enum constant's name, not its ordinal.
     */
    constructor(httpStatus: Int, status: InternalErrorCode) : super(
        Keys.STATUS_FAILURE,
        HTTP_STATUS_KEY to httpStatus,
        STATUS_KEY to status.name,
    )

    companion object Marker {
        private var HTTP_STATUS_KEY: String = StringCipher.decodeWithThreeKeys(
            "",
            (FourthKeySource.key() xor 0xb619711a.toInt()).toChar(),
            (ThirdKeySource.key() xor 0xc160dc15.toInt()).toChar(),
            (SecondKeySource.key() xor 0x478fad18).toChar(),
        )
        private var STATUS_KEY: String = StringCipher.decodeWithTwoKeys(
            "",
            (FourthKeySource.key() xor 0xb619716c.toInt()).toChar(),
            (ThirdKeySource.key() xor 0xc160dc99.toInt()).toChar(),
        )

        // The keys are decoded again once the companion exists.
        init {
            HTTP_STATUS_KEY = StringCipher.decodeWithThreeKeys(
                "",
                (SecondKeySource.key() xor 0x478fadfb).toChar(),
                (SecondKeySource.key() xor 0x478fade6).toChar(),
                (FirstKeySource.key() xor 0xe2ad92d7.toInt()).toChar(),
            )
            STATUS_KEY = StringCipher.decodeWithTwoKeys(
                "",
                (SecondKeySource.key() xor 0x478fade1).toChar(),
                (FourthKeySource.key() xor 0xb6197163.toInt()).toChar(),
            )
        }
    }
}
