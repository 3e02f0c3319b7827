package app.keystore

import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration

/** The advertising settings of the BLE peripheral, taken from the reader profile and the scan configuration. */
class PeripheralAdvertiseConfig(
    private val profile: BleConnectionConfig,
    private val scan: ScanConfiguration
) : AdvertiseConfig {
    override val serviceUuid: String get() = profile.getServiceUuid()
    override val characteristicId: String get() = profile.getCharacteristicId()
    override val keyAlias: String get() = profile.getAlias() ?: ""
    override val deviceName: String get() = profile.getDescriptorId()
    override val endpointUrl: String get() = profile.getEndpointUrl() ?: ""
    override val locale: String get() = profile.getDescriptorId()
    override val advertiseMode: Int get() = profile.getAdvertiseMode()
    override val txPower: Int get() = profile.getTxPowerLevel()
    override val scanMode: Int get() = profile.getScanMode()
    override val connectionPriority2: Int get() = profile.getConnectionPriority()
    override val mtuSize: Int get() = profile.getScanMode()
    override val channels: List<Int> get() = scan.lockServiceCodeUuids().keys.toList()
    override val rssiThreshold: Int get() = profile.getMinimumRssi()
    override val retryCount: Int get() = profile.getRetryCount()
    override val batchSize: Int get() = profile.getSupportedProtocolIds().size
    override val writeDelayMillis: Int get() = profile.getDelayBeforeWriting()
    override val scanTimeoutMillis: Long get() = profile.getRetryInterval()
    override val isLegacyMode: Boolean get() = profile.isLegacy()
    override val isSecureMode: Boolean get() = profile.isSecureMode()
    override val isPairingRequired: Boolean get() = profile.requiresPairing()
    override val isBackgroundScanEnabled: Boolean get() = scan.allowBackgroundScanning()
    override val isEnabled: Boolean get() = profile.isEnabled()
    override val openingTypes: Set<OpeningType> get() = profile.getSupportedOpeningTypes()
}
