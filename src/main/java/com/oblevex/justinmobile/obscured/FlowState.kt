package com.oblevex.justinmobile.obscured

/**
 * States and events of the BLE 0100 digital key process ([DigitalKeyBleProcess]).
 */
object FlowState {
    enum class SessionState2 : StateName {
        IDLE,
        ENABLE_INDICATION,
        WRITE_IDD_AND_AT,
        READ_RANDOM_NONCE,
        WRITE_SIGNED_RANDOM,
        PROCESS_OK
    }

    @Suppress("EnumEntryName")
    enum class SessionEvent : EventId {
        enableIndication,
        writeIddAndAt,
        writeIddAndAtAck,
        writeRandomSigned,
        writeRandomSignedAck,
        unexpectedResponse,
        disconnect
    }
}
