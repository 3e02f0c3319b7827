package com.oblevex.justinmobile.sdk.hce

import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * Defines how to report the result of a HCE transaction and the values returned to be updated into the local reader.
 */
interface IJustinHceResultWithDigitalKeyUpdatedCallbacks : IJustinHceResultBaseCallbacks {
    /**
     * Called when the digital key needs to be updated by the digital key retriever in the reader
     *
     * @param newDigitalKey digital key to be updated.
     * @param digitalKeyRetrieveParams Contains extra parameters that may be useful to retrieve a digital key.
     */
    fun onDigitalKeyUpdated(newDigitalKey: DigitalKey, digitalKeyRetrieveParams: DigitalKeyRetrieveParams)
}
