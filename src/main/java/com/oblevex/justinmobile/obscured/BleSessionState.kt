package com.oblevex.justinmobile.obscured

/**
 * States and events of a BLE session with a lock ([LegacyConnection], [SbapsSessionHandler]).
 */
object BleSessionState {
    enum class SessionState2 : StateName {
        IDLE,
        CONNECTING,
        CONNECTED_WITH_SERVICES,
        WRITE_APP_PROTOCOL,
        READ_PROTOCOL_INFO,
        HANDLE_PROTOCOL_VERSION
    }

    @Suppress("EnumEntryName")
    enum class SessionEvent : EventId {
        connectedWithServices,
        writeAppProtocol,
        readProtocolInfo,
        receivedProtocolInfo,
        unexpectedResponse,
        disconnect
    }
}
