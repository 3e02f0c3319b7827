/*
 * Supplies a reader profile and connection policy whose values are all fixed literals, except the
 * protocol id list passed in at construction. Timeouts, RSSI thresholds, retry settings and
 * feature flags are returned directly. The service, characteristic and descriptor identifiers are
 * assembled on every call by StringDecoder2 from characters derived from the seed, offset, salt
 * and mask providers. createSession reads this profile's own RSSI getters and opening types to
 * build its ProximitySettings, so changing those getters changes every new session.
 */
package app.keystore

import com.assaabloy.mobilekeys.api.ble.OpeningType
import java.util.UUID

/**
 * BLE connection configuration with fixed defaults for a reader.
 */
class BleConnectionConfig(
    private val protocolIds: List<Int>
) : ReaderProfile, ConnectionPolicy {

    override fun autoConnect(): Boolean = false

    override fun getApduFragmentTimeout(): Int = 100

    override fun getApduTimeout(): Int = 500

    override fun getConnectionPriority(): Int = 0

    override fun getConnectionTimeout(): Int = 2000

    override fun getDisconnectionTimeout(): Int = 5000

    override fun getEotPayload(): ByteArray = ByteArray(0)

    override fun physicalFlags(): Int = 0

    override fun shouldNegotiateMtu(): Boolean = true

    override fun transportFlags(): Int = 0

    override fun getRetryInterval(): Long = 1000L

    /**
     * Nothing is cached here, so each call runs StringDecoder2 and the three providers again.
     */
    override fun getServiceUuid(): String =
        StringDecoder2.decode(
            "",
            (CharSeedProvider.seed() xor 0xb6197163.toInt()).toChar(),
            (CharOffsetProvider.offset() xor 0x478fad24).toChar(),
            (CharSaltProvider.salt() xor 0xe2ad92d5.toInt()).toChar()
        )

    override fun getEndpointUrl(): String? = null

    override fun isEnabled(): Boolean = true

    override fun getAlias(): String? = null

    /**
     * Of the four thresholds, -75 is the weakest signal accepted: near is -39, and opening and far
     * are both -65.
     */
    override fun getMinimumRssi(): Int = -75

    /**
     * Creates a new session with a fresh random id from this profile's proximity settings.
     */
    fun createSession(): ReaderSession {
        // The RSSI arguments arrive in the order near, opening, far, minimum, which gives -39,
        // -65, -65, -75, followed by a set holding only PROXIMITY.
        val settings = ProximitySettings(
            1.toByte(),
            getNearRssi(), getOpeningRssi(), getFarRssi(), getMinimumRssi(),
            false, false, false, null, null,
            getSupportedOpeningTypes()
        )
        // Each call draws its own random UUID, and the empty string and zero fill the remaining
        // ReaderSession fields.
        return ReaderSession(UUID.randomUUID(), settings, "", 0)
    }

    override fun getRetryCount(): Int = 2

    override fun getNearRssi(): Int = -39

    override fun getScanMode(): Int = 0

    override fun getFarRssi(): Int = -65

    override fun getAdvertiseMode(): Int = 302

    override fun getCharacteristicId(): String =
        StringDecoder2.decodeText(
            "",
            (CharMaskProvider.mask() xor 0xc160dc18.toInt()).toChar(),
            (CharMaskProvider.mask() xor 0xc160dc99.toInt()).toChar()
        )

    override fun getTxPowerLevel(): Int = 0

    override fun getSupportedOpeningTypes(): Set<OpeningType> = setOf(OpeningType.PROXIMITY)

    override fun requiresPairing(): Boolean = false

    override fun getSerialNumber(): String? = null

    override fun isSecureMode(): Boolean = false

    override fun isLegacy(): Boolean = true

    override fun getDescriptorId(): String =
        StringDecoder2.decodeText(
            "",
            (CharOffsetProvider.offset() xor 0x478fadd5).toChar(),
            (CharSaltProvider.salt() xor 0xe2ad92d5.toInt()).toChar()
        )

    /**
     * This returns the constructor's list itself, so later changes made through a mutable
     * caller-held reference show up here.
     */
    override fun getSupportedProtocolIds(): List<Int> = protocolIds

    override fun getOpeningRssi(): Int = -65

    override fun isNotificationForced(): Boolean = false

    override fun getDelayBeforeWriting(): Int = 2
}
