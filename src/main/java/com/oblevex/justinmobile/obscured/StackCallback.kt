package com.oblevex.justinmobile.obscured

/**
 * Callbacks a protocol stack uses to report a processed key tag or a numeric error code.
 */
interface StackCallback {
    fun onKeyTagProcessed()
    fun onError(errorCode: Int)
}
