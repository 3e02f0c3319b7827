package app.keystore

import com.assaabloy.mobilekeys.api.ble.OpeningType

/** RSSI levels and options of proximity openings with a reader. */
data class ProximitySettings(
    val version: Byte,
    val nearRssi: Int,
    val openingRssi: Int,
    val farRssi: Int,
    val minimumRssi: Int,
    val pairingRequired: Boolean,
    val secureMode: Boolean,
    val notificationForced: Boolean,
    val serialNumber: String?,
    val alias: String?,
    val openingTypes: Set<OpeningType>
)
