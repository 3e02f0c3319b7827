package app.keystore

/** A start-up job that brings stored credentials up to date: a sync or a migration. */
interface CredentialSource {
    fun sync(): SessionResult = migrate()

    fun migrate(): SessionResult = sync()

    enum class SessionResult {
        SUCCESS,
        FAILURE,
        MIGRATED,
        NOT_MIGRATED
    }
}
