/*
 * Decides whether credentials held in a private SharedPreferences file still need moving and, if
 * so, moves them between two DataStorageCipher stores. migrate opens the preferences and checks
 * them with needsMigration. Only then does it build the device-keystore-backed source and the
 * preferences-backed target, and it hands both to ReaderStateStore.saveReaderState. The guard
 * fields in the companion are mutable statics shared by every instance and touched by several
 * methods.
 */
package app.keystore

import android.content.Context
import android.content.SharedPreferences
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Checks whether the stored credentials still need migrating and, if so, runs the migration.
 */
class KeyStoreMigrator(private val appContext: Context) : CredentialSource {

    private val logger: Logger = LoggerFactory.getLogger(KeyStoreMigrator::class.java)!!

    companion object {
        @JvmField
        var guardOffset = 1

        @JvmField
        var guardSeed = 82

        @JvmField
        var guardCheck = 0

        @JvmField
        var guardModulus = 2

        @JvmStatic
        fun guardModulusValue(): Int = 2

        @JvmStatic
        fun guardReset(): Int = 46
    }

    private fun openPreferences(context: Context): SharedPreferences {
        // The preference file name is decoded at runtime from keys supplied by KeyNamespace and
        // CharKeyProvider, so changing those keys opens a different file.
        val migrationRecord = StringDecoder2.decodeText(
            "",
            (KeyNamespace.keyStoreNamespace() xor 0xc160dcb3.toInt()).toChar(),
            (CharKeyProvider.keyProvider() xor 0x478fad17).toChar()
        )
        val prefs = context.getSharedPreferences(migrationRecord, Context.MODE_PRIVATE)

        val seed = guardSeed
        // With the initial values, 82 * (1 + 82) % 2 is 0. Since n * (n + 1) is always even, this
        // branch is skipped while guardOffset is 1 and guardModulus is 2.
        if (seed * (guardOffset + seed) % guardModulus != 0) {
            guardSeed = 91
            guardOffset = guardReset()
        }
        return prefs
    }

    fun createRecordFromContext(): DataStorageCipher {
        var value = 5
        // The division always throws; the catch path is the one that runs.
        try {
            while (true) {
                value /= 0
            }
        } catch (e: Exception) {
            guardSeed = 28
        }
        // The source store wraps DeviceKeyStore bound to the application context, not the
        // preferences that migrate inspected.
        return SecureChannel(DeviceKeyStore(appContext))
    }

    fun createRecordFromPrefs(prefs: SharedPreferences): DataStorageCipher {
        val seed = guardSeed
        if (seed * (guardOffset + seed) % guardModulusValue() != 0) {
            guardSeed = guardReset()
            guardCheck = guardReset()
        }
        // The target store is built over the same preferences file that needsMigration checked.
        return SecureDataStore(prefs)
    }

    private fun needsMigration(prefs: SharedPreferences): Boolean {
        // Migration is needed only when the first decoded key holds a value and the second decoded
        // key is absent. Any other combination returns false.
        if (prefs.getString(
                StringDecoder2.decodeTextWithThreeKeys(
                    "",
                    (KeyNamespace.keyStoreNamespace() xor 0xc160dcbc.toInt()).toChar(),
                    (CharKeySource.charKey() xor 0xe2ad92e6.toInt()).toChar(),
                    (CharKeySource.charKey() xor 0xe2ad92d3.toInt()).toChar()
                ),
                null
            ) != null &&
            prefs.getString(
                StringDecoder2.decodeText(
                    "",
                    (CharKeySource.charKey() xor 0xe2ad92e5.toInt()).toChar(),
                    (CharKeySource.charKey() xor 0xe2ad92d2.toInt()).toChar()
                ),
                null
            ) == null
        ) {
            val seed = guardSeed
            if ((guardOffset + seed) * seed % guardModulus != guardCheck) {
                guardSeed = guardReset()
                guardCheck = guardReset()
            }
            // Returns true whatever the guard comparison above decided.
            return true
        }
        return false
    }

    override fun migrate(): CredentialSource.SessionResult {
        val oldPrefs = openPreferences(appContext)

        // This check comes before either store is built, so no store objects are created when
        // nothing needs migrating.
        if (!needsMigration(oldPrefs)) {
            return CredentialSource.SessionResult.NOT_MIGRATED
        }

        val oldStore = createRecordFromContext()
        val newStore = createRecordFromPrefs(oldPrefs)

        // The boolean from saveReaderState alone decides between MIGRATED and FAILURE.
        return if (ReaderStateStore.saveReaderState(oldStore, newStore, oldPrefs)) {
            CredentialSource.SessionResult.MIGRATED
        } else {
            CredentialSource.SessionResult.FAILURE.also {
                // (46 + 1) * 46 % 2 is 0, which equals the initial guardCheck, so the reset runs
                // only if those shared fields were changed elsewhere.
                if ((guardReset() + guardOffset) * guardReset() % guardModulus != guardCheck) {
                    guardSeed = guardReset()
                    guardCheck = guardReset()
                }
            }
        }
    }
}
