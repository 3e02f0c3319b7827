package app.keystore

import com.assaabloy.mobilekeys.api.ble.OpeningStatus

/**
 * Reads the end-of-transmission frame a reader sends: its status byte (1 is success) and the payload that details it.
 */
class ReaderFragmentReceiver(header: ByteArray) {
    private val response = ApduResponse2(header)

    fun status(): OpeningStatus = if (response.statusCode == ApduResponse2.STATUS_1) OpeningStatus.SUCCESS else OpeningStatus.FAILED

    fun detail(): ByteArray = response.payload ?: ByteArray(0)
}
