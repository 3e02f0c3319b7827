/*
 * Splits a raw BLE scan record into length-type-data structures and gives static helpers that read
 * one record according to its type. Callers first run parseRecords, then look up a record by its
 * type constant and pass it to the matching helper. The helpers cover name text, a reversed
 * 128-bit UUID, TX power, a 16-bit service UUID with its payload, and a manufacturer frame. Most
 * helpers return null or -1 when handed a record of another type, but getTxPowerLevel throws
 * IllegalArgumentException instead.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.io.UnsupportedEncodingException
import java.util.Arrays
import java.util.HashMap

/**
 * The length field keeps the raw length byte, which also counts the type byte, so data.size is
 * length - 1.
 */
class AdvertisingRecord(val length: Int, private val type: Int, private val data: ByteArray) {

    companion object {

        private val logger = LoggerFactory.getLogger(AdvertisingRecord::class.java)

        // Advertisement data types
        const val FLAGS : Int = 0x01
        const val INCOMPLETE_UUID16 : Int = 0x02
        const val COMPLETE_UUID16 : Int = 0x03
        const val INCOMPLETE_UUID32 : Int = 0x04
        const val COMPLETE_UUID32 : Int = 0x05
        const val INCOMPLETE_UUID128 : Int = 0x06
        const val COMPLETE_UUID128 : Int = 0x07
        const val SHORT_NAME : Int = 0x08
        const val COMPLETE_NAME : Int = 0x09
        const val TX_POWER_LEVEL : Int = 0x0A
        const val CONNECTION_INTERVAL : Int = 0x12
        const val SERVICE_DATA : Int = 0x16
        const val MANUFACTURER_DATA : Int = 0xFF

        /**
         * Example: bytes 02 01 06 03 03 12 34 give length 2, type 0x01, data [06], and then length
         * 3, type 0x03, data [12, 34]. Because the map is keyed by type, a later structure of the
         * same type replaces an earlier one. Parsing stops at a zero length byte, a zero type
         * byte, or the end of the array.
         */
        fun parseRecords(scanRecord: ByteArray): HashMap<Int, AdvertisingRecord> {
            var index = 0
            val records : HashMap<Int, AdvertisingRecord> = HashMap()
            while (index < scanRecord.size) {
                // Masking with 0xFF turns the signed byte into the range 0..255, so lengths of 128
                // and above stay positive.
                val length = scanRecord[index++].toInt() and 0xFF
                if (length < 1){
                    // Zero value indicates that we are done with the record for now
                    break
                }
                val type = scanRecord[index++].toInt() and 0xFF
                //Skipping if type is an empty character?? ( == 0)
                if (type < 1){
                    // Zero value indicates that we are done with the record for now
                    break
                }
                // The length byte also counts the type byte
                val data = Arrays.copyOfRange(scanRecord, index, index + length - 1)
                // The index already points past the type byte, so advancing by length - 1 lands on
                // the next length byte.
                index += length - 1
                records[type] = AdvertisingRecord(length, type, data)
            }
            return records
        }

        fun decodeName(nameRecord: AdvertisingRecord): String {
            return String(nameRecord.data, Charsets.UTF_8)
        }

        fun getReversedUuid(serviceData: AdvertisingRecord): ByteArray? {
            if(serviceData.type != COMPLETE_UUID128) {
                return null
            }
            // The reversal works on a copy, so the record's own data keeps its original byte
            // order.
            val uuid = Arrays.copyOf(serviceData.data, serviceData.data.size)
            return uuid.reversedArray()
        }

        fun getTxPowerLevel(serviceData: AdvertisingRecord): Int {
            if(serviceData.type != TX_POWER_LEVEL) {
                throw IllegalArgumentException()
            }
            // The byte is read as signed, so 0xF4 comes back as -12.
            return serviceData.data[0].toInt()
        }

        /**
         * Returns the service id. Currently only works for 16-bit service data
         */
        fun getServiceUuid16(serviceData: AdvertisingRecord): Int {
            // The first two data bytes are read little-endian: data [0x34, 0x12] yields 0x1234.
            return if (serviceData.type != SERVICE_DATA) {
                -1
            } else ((serviceData.data[1].toInt() and 0xFF) shl 8) + (serviceData.data[0].toInt() and 0xFF)
        }

        /**
         * returns the service data that is sent after the 16 bit uuid in the BLE packet
         */
        fun getServiceDataPayload(serviceData: AdvertisingRecord): ByteArray? {
            // Drops the two UUID bytes that getServiceUuid16 reads and returns the rest.
            return if (serviceData.type != SERVICE_DATA) {
                null
            } else serviceData.data.copyOfRange(2, serviceData.data.size)

        }

        fun parseManufacturerData(serviceData: AdvertisingRecord): SaltoFrame? {
            // The SaltoFrame constructor rejects data shorter than five bytes with
            // IllegalArgumentException, which is caught here and turned into null.
            if(serviceData.type and 0xFF != MANUFACTURER_DATA) {
                return null
            }
            val memento = Arrays.copyOf(serviceData.data, serviceData.data.size)
            @Suppress("TooGenericExceptionCaught", "SwallowedException")
            return try {
                SaltoFrame(memento)
            } catch (e: IllegalArgumentException){
                null
            }
        }


        /**
         * Returns null only when decoding throws, and the failure is logged.
         */
        fun getCompleteLocalName(advRecord: AdvertisingRecord): String? {
            var localName: String? = null
            try {
                localName = String(advRecord.data, Charsets.UTF_8)
            } catch (e: UnsupportedEncodingException) {
                logger.error("Unable to convert the complete local name to UTF-8", e)
            } catch (e: java.lang.IndexOutOfBoundsException) {
                logger.error("Error when reading complete local name", e)
            }
            return localName
        }
    }

    /**
     * Masks the type again, so a record built directly with a type outside 0..255 still reports a
     * byte-sized value.
     */
    val unsignedType: Int
        get() = type and 0xFF

    override fun toString(): String {
        // Complete and incomplete variants share one label, and both 32-bit UUID types fall
        // through to the unknown branch.
        return when(type) {
            FLAGS -> "Flags"
            INCOMPLETE_UUID16, COMPLETE_UUID16 -> "UUIDs"
            INCOMPLETE_UUID128, COMPLETE_UUID128 -> "UUIDs"
            SHORT_NAME, COMPLETE_NAME -> "Name"
            TX_POWER_LEVEL -> "Transmit Power"
            CONNECTION_INTERVAL -> "Connect Interval"
            SERVICE_DATA -> "Service Data"
            MANUFACTURER_DATA -> "Manufacturer Specific Data"
            else -> "Unknown Structure: $type"
        }
    }
}
