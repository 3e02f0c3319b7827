/*
 * Returns the device's address, or a fallback string built by StringDecoder2 when either the
 * device or its address is null.
 */
package app.keystore

import com.assaabloy.mobilekeys.api.ble.Device

fun addressOf(device: Device?): String =
    device?.address() ?: StringDecoder2.decodeText(
        "",
        (CharOffsetProvider.offset() xor 0x478fad7f).toChar(),
        (CharMaskProvider.mask() xor 0xc160dc9b.toInt()).toChar()
    )
