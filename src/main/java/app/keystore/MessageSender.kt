package app.keystore

/** The card side that answers the APDUs a reader sends over a BLE session, and gives the session's channel. */
interface MessageSender : SessionState2
