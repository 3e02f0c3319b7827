package app.keystore

/** Moves keys that older SDK versions stored to the current store. Implementations name the job in one of three ways. */
interface LegacyKeyMigrator {
    fun migrateLegacyKeys(): MigrationResult = when (migrateLegacyKey()) {
        SessionResult.MIGRATED -> MigrationResult.MIGRATED
        SessionResult.FAILED -> MigrationResult.FAILED
        else -> MigrationResult.NOTHING_TO_MIGRATE
    }

    fun migrateLegacyKey(): SessionResult = migrate()

    fun migrate(): SessionResult = when (migrateLegacyKeys()) {
        MigrationResult.MIGRATED -> SessionResult.MIGRATED
        MigrationResult.FAILED -> SessionResult.FAILED
        MigrationResult.NOTHING_TO_MIGRATE -> SessionResult.NOT_MIGRATED
    }

    enum class MigrationResult {
        MIGRATED,
        FAILED,
        NOTHING_TO_MIGRATE
    }

    enum class SessionResult {
        MIGRATED,
        FAILED,
        NOT_MIGRATED,
        NO_LEGACY_KEY
    }
}
