/*
 * Declares read-only configuration values (identifiers, an endpoint URL, a locale, numeric modes,
 * sizes, counts, timeouts, flags, a channel list and a set of OpeningType values) with no behavior
 * of its own, so every implementer supplies each value.
 */
package app.keystore

import com.assaabloy.mobilekeys.api.ble.OpeningType

interface AdvertiseConfig {
    val serviceUuid: String
    val characteristicId: String
    val keyAlias: String
    val deviceName: String
    val endpointUrl: String
    val locale: String
    val advertiseMode: Int
    val txPower: Int
    val scanMode: Int
    val connectionPriority2: Int
    val mtuSize: Int
    val channels: List<Int>
    val rssiThreshold: Int
    val retryCount: Int
    val batchSize: Int
    val writeDelayMillis: Int
    val scanTimeoutMillis: Long
    val isLegacyMode: Boolean
    val isSecureMode: Boolean
    val isPairingRequired: Boolean
    val isBackgroundScanEnabled: Boolean
    val isEnabled: Boolean
    val openingTypes: Set<OpeningType>
}
