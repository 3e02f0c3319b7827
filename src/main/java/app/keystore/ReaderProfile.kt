package app.keystore

import com.assaabloy.mobilekeys.api.ble.OpeningType

/** What the SDK knows of a kind of reader: its GATT service, RSSI levels and opening types. */
interface ReaderProfile {
    fun getServiceUuid(): String

    fun getEndpointUrl(): String?

    fun isEnabled(): Boolean

    fun getAlias(): String?

    fun getMinimumRssi(): Int

    fun getRetryCount(): Int

    fun getNearRssi(): Int

    fun getScanMode(): Int

    fun getFarRssi(): Int

    fun getAdvertiseMode(): Int

    fun getCharacteristicId(): String

    fun getTxPowerLevel(): Int

    fun getSupportedOpeningTypes(): Set<OpeningType>

    fun requiresPairing(): Boolean

    fun getSerialNumber(): String?

    fun isSecureMode(): Boolean

    fun isLegacy(): Boolean

    fun getDescriptorId(): String

    fun getSupportedProtocolIds(): List<Int>

    fun getOpeningRssi(): Int

    fun isNotificationForced(): Boolean

    fun getDelayBeforeWriting(): Int
}
