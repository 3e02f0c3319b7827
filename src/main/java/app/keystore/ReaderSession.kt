package app.keystore

import java.util.UUID

/** A BLE reader session the peripheral offers: its id, proximity settings, name and protocol. */
data class ReaderSession(val id: UUID, val settings: ProximitySettings, val name: String, val protocolId: Int)
