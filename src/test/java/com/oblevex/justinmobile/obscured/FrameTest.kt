package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothAdapter
import com.oblevex.justinmobile.sdk.common.OpResult
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Frames of the locks, the BER-TLV codec under the keys and audits, and the grouping of operation results. */
@RunWith(RobolectricTestRunner::class)
class FrameTest {

    @Test
    fun protocolInfoFrames() {
        val legacy = ParsedFrame("01" + "0001", BleVersion.VERSION_BLE_1)
        assertEquals("01", legacy.header)
        assertEquals("0100", legacy.value)
        assertNull(legacy.payload)

        val bluenet = ParsedFrame("01" + "0002" + "C0080102030405060708" + "C1040A0B0C0D", BleVersion.VERSION_BLE_2)
        assertEquals("0200", bluenet.value)
        assertEquals("0102030405060708", bluenet.payload!!.installationId)
        assertEquals("0A0B0C0D", bluenet.payload!!.unitId)

        for ((data, version) in listOf(
            "0100010" to BleVersion.VERSION_BLE_1,
            "0100" to BleVersion.VERSION_BLE_2,
            "010002C003010203" to BleVersion.VERSION_BLE_2 // installation id of 3 bytes
        )) {
            try {
                ParsedFrame(data, version)
                fail(data)
            } catch (e: IllegalArgumentException) {
                // expected
            }
        }
    }

    @Test
    fun advertisedSaltoFrameDecidesWhetherTheLockIsOffered() {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:02")
        fun frame(flags: Int, status: Int) = SaltoFrame(byteArrayOf(0x99.toByte(), 0x01, flags.toByte(), 0, status.toByte()))
        assertTrue(ScanResult2(device, 60, frame(1, 0x02)).isAcceptable())
        assertTrue(ScanResult2(device, 60, frame(2, 0x03)).isAcceptable())
        assertFalse("no pending flag", ScanResult2(device, 60, frame(1, 0x01)).isAcceptable())
        assertFalse("flags 3", ScanResult2(device, 60, frame(3, 0x02)).isAcceptable())
        val other = SaltoFrame(byteArrayOf(0x4C, 0x00, 1, 0, 2))
        assertFalse(ScanResult2(device, 60, other).hasManufacturerData())
        assertTrue("legacy lock", ScanResult2(device, 60, other).isAcceptable())
        assertEquals(StatusFlags.Rf3State.RF3_LINK, StatusFlags(0x20).rf3State)
        assertEquals(StatusFlags.Proximity.REMOTE, frame(1, 0x01).getProximityLevel().proximity)
    }

    @Test
    fun berTlvWithLongFormTagAndLength() {
        val value = ByteArray(300) { it.toByte() }
        val encoded = listOf(Tlv(200L, value), Tlv(2L, byteArrayOf(7))).encodeTlvs()
        assertArrayEquals(byteArrayOf(0xDF.toByte(), 0x81.toByte(), 0x48, 0x82.toByte(), 0x01, 0x2C), encoded.copyOf(6))
        val decoded = encoded.decodeTlvs()
        assertEquals(listOf(200L, 2L), decoded.map { it.tagNumber })
        assertArrayEquals(value, decoded[0].value)
        assertEquals(Asn1TagClass.Private, decoded[1].tlvClass)
        try {
            byteArrayOf(0xC1.toByte(), 0x05, 0x01).decodeTlvs()
            fail()
        } catch (e: IllegalArgumentException) {
            // truncated
        }
    }

    @Test
    fun operationResultsAreGrouped() {
        val groups = listOf(0x00, 0x0F, 0x10, 0x1F, 0x20, 0x2F, 0x30, 0xFF).map { OpResult.getGroup(it) }
        assertEquals(
            listOf(OpResult.Group.ACCEPTED, OpResult.Group.ACCEPTED, OpResult.Group.REJECTED, OpResult.Group.REJECTED,
                OpResult.Group.FAILURE, OpResult.Group.FAILURE, OpResult.Group.UNKNOWN_RESULT, OpResult.Group.UNKNOWN_RESULT),
            groups
        )
        assertEquals(405, OpResultMapper.mapOpResult(0x21).errorCode)
        assertEquals(400, OpResultMapper.toException(0x30).errorCode)
        assertEquals(413, OpResultMapper.mapOpResult(413).errorCode)
        assertEquals(400, OpResultMapper.toException(null).errorCode)
    }
}
