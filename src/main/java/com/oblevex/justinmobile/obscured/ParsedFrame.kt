/*
 * Parses a frame given as a hex string. The first two characters become the header, the next four
 * become a value with its byte order reversed, and any rest becomes a DeviceIdentity payload. For
 * BLE 1 the string must be exactly six characters long, so the payload stays null; BLE 2 accepts
 * six or more characters.
 */
package com.oblevex.justinmobile.obscured

class ParsedFrame(val data: String, bleVersion: BleVersion) {
    val header: String
    var value: String
        private set
    var payload: DeviceIdentity? = null
        private set

    init {
        value = ""
        // Check frame size
        if (bleVersion == BleVersion.VERSION_BLE_1 && data.length != 6) {
            throw IllegalArgumentException("Invalid BLE parameters size, expected 6 bytes and got ${data.length}")
        } else if (bleVersion == BleVersion.VERSION_BLE_2 && data.length < 6) {
            throw IllegalArgumentException("Invalid BLE parameters size, expected 6 or more bytes and got ${data.length}")
        }
        header = data.substring(0, 2)
        val frameVal = data.subSequence(2, 6).toString()
        val payload = data.substring(6)
        // Any failure while converting hex is rethrown as IllegalArgumentException, so callers
        // catch one type. For example, "A10102" yields header "A1" and the value bytes 01 02
        // reversed to 02 01.
        runCatching {
            // The value's byte order is reversed before it is stored as hex
            val bytesValue = frameVal.hexToBytes()
            bytesValue.reverse()
            value = bytesValue.bytesToHexString()
            if (payload.isNotEmpty()) {
                this.payload = DeviceIdentity(if (payload.isEmpty()) byteArrayOf(0x00) else payload.hexToBytes(), if(bleVersion == BleVersion.VERSION_BLE_1) ProtocolVersion.VERSION_BLE_1 else ProtocolVersion.VERSION_BLE_2)
            }
        }.onFailure {
            when (it) {
                is IllegalArgumentException -> throw it
                else -> throw IllegalArgumentException(it)
            }
        }
    }
}
