package com.oblevex.justinmobile.sdk.ble

import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.JustinResult

/**
 * Reports the progress and the result of a BLE unlocking operation.
 */
interface IJustinBleResultAndDiscoverCallbacks {
    /** Called when a lock has been found and the SDK starts talking to it. */
    fun onDeviceFound()

    /** Called with the result the lock reported. */
    fun onSuccess(result: JustinResult)

    /** Called when the operation could not be completed. */
    fun onFailure(exception: JustinException)
}
