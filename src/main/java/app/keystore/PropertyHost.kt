package app.keystore

/** Holds the session setting of a controller. */
class PropertyHost {
    var sessionState: ConfigValue? = null
}
