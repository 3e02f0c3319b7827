package app.keystore

/** Settings of a reader the opening trigger works with. */
data class ReaderSettings(val name: String, val rssiThreshold: Int)
