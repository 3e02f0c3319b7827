package app.keystore

import com.assaabloy.mobilekeys.api.ble.OpeningType
import java.util.UUID

/** Service UUIDs and advertisement payloads of the BLE peripheral; hands on to [AdvertisementPacket]. */
object UuidUtils {
    @JvmStatic
    fun createUuid(prefix: String, id: Int): UUID = AdvertisementPacket.createUuid(prefix, id)

    @JvmStatic
    fun createUuidWithPrefix(hex: String, number: Int): UUID = AdvertisementPacket.createUuidWithPrefix(hex, number)

    @JvmStatic
    fun createUuidForRange(senderId: String, startAddress: Int): UUID = AdvertisementPacket.createUuidForRange(senderId, startAddress)

    /** The legacy advertisement: opening types and the name filter bits (the scan mode). */
    @JvmStatic
    fun encodeShortAdvertisement(openingTypes: Set<OpeningType>, scanMode: Int): ByteArray =
        AdvertisementPacket.encodeShortAdvertisement(openingTypes, scanMode)

    /**
     * The full advertisement: TX power and RSSI threshold, batch size and retry count as the RSSI metric and fallback,
     * an extended packet when pairing is required, service data unless in legacy mode.
     */
    @JvmStatic
    fun encodeAdvertisement(
        openingTypes: Set<OpeningType>,
        scanMode: Int,
        batchSize: Int,
        txPower: Int,
        retryCount: Int,
        enabled: Boolean,
        pairingRequired: Boolean,
        legacyMode: Boolean,
        secureMode: Boolean,
        rssiThreshold: Int,
        linkSupervisionTimeout: Int
    ): ByteArray = AdvertisementPacket.encodeAdvertisement(
        openingTypes, txPower, rssiThreshold, batchSize, retryCount,
        pairingRequired, enabled, secureMode, !legacyMode, scanMode, linkSupervisionTimeout
    )
}
