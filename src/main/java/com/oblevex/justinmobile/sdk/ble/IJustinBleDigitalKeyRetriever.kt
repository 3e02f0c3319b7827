package com.oblevex.justinmobile.sdk.ble

import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * Defines how to retrieve the digital key from an external communication.
 */
interface IJustinBleDigitalKeyRetriever {
    /**
     * Retrieves the digital key from an external communication.
     *
     * @param digitalKeyRetrieveParams Contains attributes with valued information to retrieve a digital key.
     * Note: that parameter is optional
     * @return the [DigitalKey] associated with the mobile key, null if the retrieval of the digital key from an external communication failed.
     */
    fun retrieve(
        digitalKeyRetrieveParams: DigitalKeyRetrieveParams = DigitalKeyRetrieveParams()
    ): DigitalKey?
}
