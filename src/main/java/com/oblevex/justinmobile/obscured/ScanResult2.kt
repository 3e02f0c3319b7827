/*
 * Wraps one discovered Bluetooth device with its path loss and an optional manufacturer frame, and
 * decides whether the device qualifies.
 */
package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothDevice
import com.oblevex.justinmobile.sdk.common.OpenForTesting

@OpenForTesting
public open class ScanResult2(private val device: BluetoothDevice, public val pathLoss: Int, private val advManufacturerData: SaltoFrame?) {
    public fun getName(): String = device.name ?: ""
    public fun getAddress(): String = device.address ?: ""

    public open fun isAcceptable(): Boolean {
        return if (hasManufacturerData()) {
            // Only frames with flag value 1 or 2 and the pending bit set are accepted
            val acceptType = (advManufacturerData!!.getFlags() == 1.toByte() || advManufacturerData.getFlags() == 2.toByte())
            acceptType && advManufacturerData.getProximityLevel().hasPendingFlag()
        } else {
            true
        }
    }

    /**
     * Returns false both when no frame was supplied and when its header is invalid. In both cases
     * isAcceptable accepts the device without checking flags.
     */
    public open fun hasManufacturerData(): Boolean = advManufacturerData?.isHeaderValid() == true
}
