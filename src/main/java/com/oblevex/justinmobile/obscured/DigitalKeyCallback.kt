/*
 * Adds to the success and failure callbacks a notification that carries an updated DigitalKey
 * together with its DigitalKeyRetrieveParams.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.model.DigitalKey

interface DigitalKeyCallback : JustinCallback {
    fun onDigitalKeyUpdated(
        newDigitalKey: DigitalKey,
        digitalKeyRetrieveParams: DigitalKeyRetrieveParams,
    )
}
