package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.common.OpResult
import com.oblevex.justinmobile.sdk.exceptions.JustinException

typealias OpResultErrors = OpResultMapper

/**
 * Turns an operation result that is not a success, or an SDK error code (400 and above), into a [JustinException].
 */
object OpResultMapper {
    fun mapOpResult(code: Int): JustinException = when {
        code >= 400 -> JustinException(code)
        OpResult.getGroup(code) == OpResult.Group.FAILURE -> JustinException(405)
        else -> JustinException(400)
    }

    fun toException(opResult: Int?): JustinException =
        if (opResult == null) JustinException(400) else mapOpResult(opResult)
}
