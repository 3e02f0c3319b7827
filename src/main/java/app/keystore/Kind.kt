package app.keystore

/** Kind of a stored settings record. */
enum class Kind {
    SETTINGS,
    VAULT
}
