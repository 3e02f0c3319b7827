/*
 * Reports an operation's outcome, either a JustinResult on success or a JustinException on
 * failure.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.JustinResult

interface JustinCallback {
    fun onSuccess(justinResult: JustinResult)
    fun onFailure(ex: JustinException)
}
