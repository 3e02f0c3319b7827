/*
 * Wraps an operation result code and an optional audit trail; toString also prints the code's
 * OpResult group.
 */
package com.oblevex.justinmobile.sdk.model

import com.oblevex.justinmobile.sdk.common.OpResult

data class JustinResult @JvmOverloads constructor(val opResult: Int, var auditTrailEvents: String? = null)
{
    override fun toString() : String {
        return "JustinResult(opResult=${opResult}, group=${OpResult.getGroup(opResult)}, auditTrailEvents=${auditTrailEvents})"
    }
}
