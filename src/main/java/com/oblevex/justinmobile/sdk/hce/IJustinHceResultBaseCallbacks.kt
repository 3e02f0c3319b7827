package com.oblevex.justinmobile.sdk.hce

import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.JustinResult

/**
 * Defines how to report the result of a HCE transaction.
 */
interface IJustinHceResultBaseCallbacks {
    fun onSuccess(justinResult: JustinResult)
    fun onFailure(ex: JustinException)
}
