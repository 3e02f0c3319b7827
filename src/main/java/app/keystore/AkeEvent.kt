/*
 * Builds an API data record whose error code depends on a count. The HTTP status is stored under
 * one key and a status under another. Counts above maxCount get the LIMIT code, and other counts
 * get a code made from decoded text followed by the count. The two constructors differ only in the
 * status value, which is either 0 or the given InternalErrorCode's name.
 */
package app.keystore

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class AkeEvent : ApiDataBase {

    constructor(
        httpStatus: Int,
        akeCount: Int
    ) : super(
        errorCode = mapCode(akeCount),
        httpStatusKey to httpStatus,
        statusKey to 0
    )

    constructor(
        httpStatus: Int,
        akeCount: Int,
        status: InternalErrorCode
    ) : super(
        errorCode = mapCode(akeCount),
        httpStatusKey to httpStatus,
        statusKey to status.name
    )

    companion object {

        private val maxCount: Int = 2

        private val httpStatusKey = StringDecoder.decodeText(
            "",
            (XorKeyC.value() xor 0xC160DC79.toInt()).toChar(),
            (CharKeyProvider.value() xor 0xE2AD92D3.toInt()).toChar()
        )

        private val statusKey = StringDecoder.decodeText(
            "",
            (XorKeyD.value() xor 0x478FAD8D.toInt()).toChar(),
            (CharKeyProvider.value() xor 0xE2AD92D3.toInt()).toChar()
        )

        // Counts above the limit map to a fixed code, others to a code built from the count
        private fun mapCode(count: Int): ErrorCodeBase.Code {
            // The comparison is strict, so with maxCount at 2, a count of 3 gives LIMIT, while 2,
            // 0 or a negative count take the else branch.
            return if (count > maxCount) {
                ErrorCodeBase.Code.LIMIT
            } else {
                val codeValue = StringDecoder.decodeText(
                    "",
                    (CharKeyProvider.value() xor 0xE2AD9228.toInt()).toChar(),
                    (XorKeyC.value() xor 0xC160DC9C.toInt()).toChar()
                ) + count
                ErrorCodeBase.Code.create(codeValue)
            }
        }
    }
}
