/*
 * Builds an API data record with the fixed HTTP_STATUS error code, holding the HTTP status under
 * one key and a status under another.
 */
package app.keystore

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class HttpStatusEvent : ApiDataBase {

    constructor(
        httpStatus: Int
    ) : super(
        errorCode = ErrorCodeBase.Code.HTTP_STATUS,
        httpStatusKey to httpStatus,
        statusKey to 0
    )

    /**
     * Records the InternalErrorCode's name as the status, where the one-argument constructor
     * records 0.
     */
    constructor(
        httpStatus: Int,
        status: InternalErrorCode
    ) : super(
        errorCode = ErrorCodeBase.Code.HTTP_STATUS,
        httpStatusKey to httpStatus,
        statusKey to status.name
    )

    companion object {

        // Both keys are decoded once, when the companion object initializes, and all instances
        // share them.
        private val httpStatusKey: String = StringDecoder.decode(
            "",
            (CharKeyProvider.value() xor 0xE2AD92F3.toInt()).toChar(),
            (XorKeyB.value() xor 0xB619714B.toInt()).toChar(),
            (XorKeyB.value() xor 0xB6197160.toInt()).toChar()
        )

        private val statusKey: String = StringDecoder.decodeText(
            "",
            (XorKeyC.value() xor 0xC160DC15.toInt()).toChar(),
            (XorKeyD.value() xor 0x478FAD1F.toInt()).toChar()
        )
    }
}
