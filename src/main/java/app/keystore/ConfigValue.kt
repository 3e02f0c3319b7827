package app.keystore

/** A controller setting that holds the BLE connection manager in use. */
class ConfigValue {
    var keyStore: BleConnectionManager? = null
}
