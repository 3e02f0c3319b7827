package app.keystore

/** A device a connection listener hears about. */
interface ConnectedDevice
