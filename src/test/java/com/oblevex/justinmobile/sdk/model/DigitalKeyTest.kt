package com.oblevex.justinmobile.sdk.model

import com.oblevex.justinmobile.sdk.exceptions.JustinException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The hex data of a digital key: one BER-TLV per tag (private class, tag number = tag id), value = flags + data.
 */
@RunWith(RobolectricTestRunner::class)
class DigitalKeyTest {

    private fun tag(id: Int, flags: Int, data: String) =
        "%02X%02X%02X".format(0xC0 or id, 1 + data.length / 2, flags) + data

    @Test
    fun keyDataIsParsedAndWrittenBack() {
        val hex = tag(1, 0x05, "CAFE") + tag(2, 0x01, "00112233445566778899AABBCCDDEEFF")
        val key = DigitalKey(hex.lowercase())
        assertEquals(hex, key.buildHexData())
        assertTrue(key.isValid())
        assertFalse("session key of 15 bytes", DigitalKey(tag(1, 0, "CAFE") + tag(2, 0, "00".repeat(15))).isValid())
        assertFalse("no transport tag", DigitalKey(tag(2, 0, "00".repeat(16))).isValid())
    }

    @Test
    fun malformedKeyDataIsRejected() {
        for (bad in listOf("C1030", "XY", "C10501CA", "C100")) {
            try {
                DigitalKey(bad)
                fail(bad)
            } catch (e: JustinException) {
                assertEquals(bad, 402, e.errorCode)
            }
        }
    }

    @Test
    fun mergeFollowsTheTagFlags() {
        val replaceable = 0x20
        val removeIfAbsent = 0x40
        val overwrite = 0x80
        val current = DigitalKey(
            tag(1, replaceable, "AA") + tag(4, 0, "BB") + tag(5, replaceable, "CC") +
                tag(6, removeIfAbsent, "DD") + tag(8, 0, "01") + tag(9, 0, "01")
        )
        val updated = DigitalKey(tag(1, 0, "A1") + tag(8, overwrite, "02") + tag(9, 0, "02") + tag(7, 0, "EE"))
        current.merge(updated)
        assertEquals(
            tag(1, 0, "A1") + tag(4, 0, "BB") + tag(8, overwrite, "02") + tag(9, 0, "01") + tag(7, 0, "EE"),
            current.buildHexData()
        )
    }
}
