package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * Receives the end of a lock protocol stack run.
 */
interface ProcessCallback {
    /** The lock reported a result. */
    fun onSuccess(response: AuditPayloadBuilder)

    /**
     * The run failed; [digitalKey] is handed on when the key was not used up, so that the run may be repeated.
     */
    fun onError(exception: JustinException, digitalKey: DigitalKey? = null)
}
