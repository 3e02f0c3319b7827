/*
 * Turns raw identity bytes into hex-string installation and unit ids by protocol version: NFC 1
 * treats the whole array as the installation id, NFC 2 and BLE 2 read both from decoded TLVs, and
 * BLE 1 sets neither. Any failure makes the constructor throw IllegalArgumentException.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.obscured.ProtocolVersion.VERSION_BLE_1
import com.oblevex.justinmobile.obscured.ProtocolVersion.VERSION_BLE_2
import com.oblevex.justinmobile.obscured.ProtocolVersion.VERSION_NFC_1
import com.oblevex.justinmobile.obscured.ProtocolVersion.VERSION_NFC_2

class DeviceIdentity(
    data: ByteArray?,
    version: ProtocolVersion
) {

    var installationId: String? = null
        private set
    var unitId: String? = null
        private set

    init {
        runCatching {
            when (version) {
                VERSION_NFC_1 -> {
                    // NFC 1 needs exactly eight bytes; a null or other-size array throws.
                    if (data == null || data.size != 8) {
                        throw IllegalArgumentException(
                            "Invalid installationId size, got ${data?.size} bytes"
                        )
                    }
                    installationId = data.bytesToHexString()
                }
                // Null data leaves both ids null; NFC 2 uses tags 1 and 2, while BLE 2 below uses
                // tags 0 and 1.
                VERSION_NFC_2 -> data?.let {
                    parseTlvs(
                        it.decodeTlvs(),
                        1L,
                        2L
                    )
                }
                VERSION_BLE_1 -> Unit
                VERSION_BLE_2 -> data?.let {
                    parseTlvs(
                        it.decodeTlvs(),
                        0L,
                        1L
                    )
                }
            }
        }.onFailure { e ->
            if (e is IllegalArgumentException) throw e
            // IllegalArgumentExceptions, including those from require, pass through unchanged; any
            // other failure is wrapped in one.
            throw IllegalArgumentException(e)
        }
    }

    private fun parseTlvs(
        tlvs: List<Tlv>,
        installIdTag: Long,
        unitIdTag: Long
    ) {
        // The first TLV with the tag wins; a missing tag sets the id to null, and a value not
        // eight bytes long (four for the unit id) throws.
        tlvs.firstOrNull { it.tagNumber == installIdTag }?.value?.also {
            require(it.size == 8) {
                "Invalid installationId size, got ${it.size} bytes"
            }
        }.also { installationId = it?.bytesToHexString() }

        tlvs.firstOrNull { it.tagNumber == unitIdTag }?.value?.also {
            require(it.size == 4) {
                "Invalid unitId size, got ${it.size} bytes"
            }
        }.also { unitId = it?.bytesToHexString() }
    }
}
