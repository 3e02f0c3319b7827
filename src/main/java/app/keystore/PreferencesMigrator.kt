/*
 * Moves string values from a private legacy SharedPreferences file into keystore-backed encrypted
 * preferences. migrate first checks whether any of three legacy entries is present. It then stages
 * copies of three keys through two editors and commits the new store before the old one. The
 * result is MIGRATED only when the new store's commit succeeds; otherwise it is NOT_MIGRATED.
 * Security and I/O failures are reported to the error store.
 */
package app.keystore

import android.content.Context
import android.content.SharedPreferences
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.IOException
import java.security.GeneralSecurityException

/**
 * Migrate old, unprotected SharedPreferences to the new KeystoreEncryptedPreferences
 */
class PreferencesMigrator(
        private val context: Context,
        private val errorReporter: Store)
    : CredentialSource {

    companion object {
        @JvmField
        val TAG = decodeText("", (xorKeyE2ad() xor 0xe2ad92c8.toInt()).toChar(), (xorKey478f() xor 0x478fad16).toChar())

        private val logger: Logger = LoggerFactory.getLogger(PreferencesMigrator.Companion::class.java)
    }

    /**
     * Opens the legacy store in MODE_PRIVATE under a name that decodeText builds at runtime.
     */
    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(decodeText("", (xorKeyE2ad() xor 0xe2ad92b9.toInt()).toChar(), (xorKeyE2ad() xor 0xe2ad92d6.toInt()).toChar()), Context.MODE_PRIVATE)
    }

    /**
     * Returns true when at least one of the three string entries is non-null.
     */
    private fun hasLegacyPreferences(preferences: SharedPreferences): Boolean {
        return preferences.getString(decode("", (xorKeyB619() xor 0xb619716e.toInt()).toChar(), (xorKeyE2ad() xor 0xe2ad922d.toInt()).toChar(), (xorKeyE2ad() xor 0xe2ad92d1.toInt()).toChar()), null) != null ||
                preferences.getString(decode("", (xorKeyE2ad() xor 0xe2ad9239.toInt()).toChar(), (xorKey478f() xor 0x478fadfb).toChar(), (xorKeyE2ad() xor 0xe2ad92d3.toInt()).toChar()), null) != null ||
                preferences.getString(decodeText("", (xorKeyB619() xor 0xb61971a6.toInt()).toChar(), (xorKeyB619() xor 0xb619716e.toInt()).toChar()), null) != null
    }

    /**
     * Stages a move: the value goes into the new editor and the key is removed through the old
     * editor. Nothing is written until the editors commit, and an absent key (null) stages
     * nothing.
     */
    private fun copyPreference(key: String, oldPrefs: SharedPreferences, oldEditor: SharedPreferences.Editor, newEditor: SharedPreferences.Editor) {
        val value = oldPrefs.getString(key, null)
        value?.let {
            newEditor.putString(key, value)
            oldEditor.remove(key)
        }
    }

    /**
     * Delegates to safeMigrate, which catches every exception thrown inside its copy block.
     */
    @Throws(ApiException::class)
    override fun migrate(): CredentialSource.SessionResult {
        return safeMigrate()
    }

    private fun safeMigrate(): CredentialSource.SessionResult {
        val legacyPrefs = getPreferences(context)
        if (hasLegacyPreferences(legacyPrefs)) {
            try {
                val newPrefs = getEncryptedPreferences(context)
                val newEditor = newPrefs.edit()
                val oldEditor = legacyPrefs.edit()

                copyPreference(decodeText("", (xorKeyC160() xor 0xc160dc39.toInt()).toChar(), (xorKeyC160() xor 0xc160dc9e.toInt()).toChar()), legacyPrefs, oldEditor, newEditor)
                copyPreference(decode("", (xorKeyC160() xor 0xc160dc4d.toInt()).toChar(), (xorKeyE2ad() xor 0xe2ad922a.toInt()).toChar(), (xorKeyB619() xor 0xb6197160.toInt()).toChar()), legacyPrefs, oldEditor, newEditor)
                copyPreference(decode("", (xorKeyB619() xor 0xb6197140.toInt()).toChar(), (xorKeyC160() xor 0xc160dcff.toInt()).toChar(), (xorKeyC160() xor 0xc160dc98.toInt()).toChar()), legacyPrefs, oldEditor, newEditor)

                // The old editor commits only after the new store's commit succeeds, so legacy
                // values are removed only once they have been written. If the new commit returns
                // false, control falls through to NOT_MIGRATED and the legacy file is left
                // untouched.
                if (newEditor.commit()) {
                    oldEditor.commit()
                    return CredentialSource.SessionResult.MIGRATED
                }
            } catch (ex: Exception) {
                // Only GeneralSecurityException and IOException, the types that
                // getEncryptedPreferences declares, are reported, wrapped with MIGRATION_FAILED.
                // Any other exception ends in NOT_MIGRATED without a report.
                if (ex is GeneralSecurityException || ex is IOException) {
                    errorReporter.add(ConnectionErrorWrapper(ex, ConnectionErrorWrapper.ErrorKind.MIGRATION_FAILED))
                }
            }
        }

        // Reached when no legacy entry exists, when the new commit fails, or after a caught
        // exception.
        return CredentialSource.SessionResult.NOT_MIGRATED
    }

    /**
     * Opens the encrypted preferences that legacy values are migrated into.
     */
    @Throws(GeneralSecurityException::class, IOException::class)
    fun getEncryptedPreferences(context: Context): SharedPreferences {
        // Both the store name and the second argument are built by decodeText at runtime.
        return KeystoreEncryptedPreferences.create(context,
                decodeText("", (xorKeyE2ad() xor 0xe2ad92a5.toInt()).toChar(), (xorKeyE2ad() xor 0xe2ad92d1.toInt()).toChar()),
                decodeText("", (xorKey478f() xor 0x478fad33).toChar(), (xorKeyE2ad() xor 0xe2ad92d9.toInt()).toChar()))
    }
}
