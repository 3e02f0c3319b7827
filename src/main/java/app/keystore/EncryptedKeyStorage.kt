/*
 * Moves a 16-byte key from a legacy private file into encrypted shared preferences and then
 * deletes that file. The file is opened and deleted through methods looked up by reflection, and
 * both calls use the same stored file name. The key bytes are saved as a hex string with a
 * synchronous commit. The file is deleted only after that commit succeeds. Missing files, failed
 * commits and other errors each map to a distinct result or exception.
 */
package app.keystore

import android.content.Context
import android.content.SharedPreferences
import app.keystore.LegacyKeyMigrator.SessionResult
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.seos.access.internal.util.HexUtils
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.security.GeneralSecurityException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Implements the legacy migration step; errorReporter receives wrapped security and I/O failures
 * before they are rethrown as ApiException.
 */
class EncryptedKeyStorage
constructor(private val appContext: Context, private val errorReporter: Store) :
    LegacyKeyMigrator {
    // Mutable static fields shared by every instance; getEncryptedPreferences may overwrite two of
    // them.
    companion object {
        @JvmField
        var KEY_LENGTH: Int = 16
        @JvmField
        var CHECK_DIVISOR: Int = 2
        @JvmField
        var CHECK_STEP: Int = 1
    }

    private val logger: Logger = LoggerFactory.getLogger(EncryptedKeyStorage::class.java)!!

    // Decoded once per instance so the open and delete calls name the same file.
    private val keyFileName =
        app.keystore.StringDecoder.decodeText("", (app.keystore.XorKeyC.key() xor 0xc160dc86.toInt()).toChar(), (app.keystore.XorKeyC.key() xor 0xc160dc9e.toInt()).toChar())

    @Throws(GeneralSecurityException::class, IOException::class)
    fun getEncryptedPreferences(context: Context): SharedPreferences {
        val length = KEY_LENGTH
        // With the defaults, 16 * (1 + 16) = 272, which is even, so the fields keep their values
        // and the preferences lookup below runs the same way.
        if ((length * (CHECK_STEP + length)) % CHECK_DIVISOR != 0) {
            KEY_LENGTH = 92
            CHECK_STEP = 78
        }
        return app.keystore.PreferencesProvider.getSharedPreferences(
            context,
            app.keystore.StringDecoder.decode("", (app.keystore.XorKeyC.key() xor 0xc160dccd.toInt()).toChar(), (app.keystore.CharKeyOne.key() xor 0xb61971f8.toInt()).toChar(), (app.keystore.CharKeyOne.key() xor 0xb6197163.toInt()).toChar()),
            app.keystore.StringDecoder.decodeText("", (app.keystore.CharKeyOne.key() xor 0xb619714e.toInt()).toChar(), (app.keystore.CharKeyProvider.key() xor 0xe2ad92d2.toInt()).toChar())
        )
    }

    override fun migrateLegacyKey(): SessionResult {
        // Method that opens the stored file, looked up by reflection
        val openMethod = Class.forName(
            app.keystore.StringDecoder.decodeText("", (app.keystore.CharKeyOne.key() xor 0xb6197192.toInt()).toChar(), (app.keystore.CharKeyProvider.key() xor 0xe2ad92d3.toInt()).toChar())
        ).getMethod(
            app.keystore.StringDecoder.decodeText("", (app.keystore.XorKeyD.key() xor 0x478fad39).toChar(), (app.keystore.XorKeyC.key() xor 0xc160dc98.toInt()).toChar()),
            Class.forName(
                app.keystore.StringDecoder.decode("", (app.keystore.XorKeyC.key() xor 0xc160dcf1.toInt()).toChar(), (app.keystore.CharKeyProvider.key() xor 0xe2ad920c.toInt()).toChar(), (0xe2ad92d3.toInt() xor app.keystore.CharKeyProvider.key()).toChar())
            )
        )

        try {
            val fileInput: FileInputStream
            try {
                // Invoked on appContext with the file name; the result is cast directly, so a
                // different return type fails with ClassCastException.
                fileInput = openMethod.invoke(appContext, keyFileName) as FileInputStream
            } catch (invocationError: InvocationTargetException) {
                // Unwrapping rethrows the real cause, so a FileNotFoundException from the
                // reflected call reaches the NO_LEGACY_KEY branch instead of the generic handler.
                throw invocationError.cause!!
            }

            // use closes the stream on every exit, including the early FAILED return and the
            // deletion path.
            fileInput.use { `in` ->
                val encryptedKey = ByteArray(16)
                // A single read call must fill all 16 bytes; a shorter file, or an empty one
                // returning -1, is rejected.
                if (`in`.read(encryptedKey) != encryptedKey.size) {
                    // This ApiException is caught by the generic handler below and rewrapped as
                    // DATA_STORAGE_ENCRYPTION_FAILED.
                    throw ApiException(
                        InternalErrorCode.INTERNAL_ERROR,
                        app.keystore.StringDecoder.decode("", (app.keystore.XorKeyC.key() xor 0xc160dcf8.toInt()).toChar(), (app.keystore.XorKeyC.key() xor 0xc160dc67.toInt()).toChar(), (0x478fad1e xor app.keystore.XorKeyD.key()).toChar())
                    )
                }
                val key = getEncryptedPreferences(appContext)
                // commit is synchronous, so the boolean reflects whether the hex string was
                // actually written.
                if (!key
                        .edit()
                        .putString(app.keystore.StringDecoder.decodeText("", (app.keystore.CharKeyOne.key() xor 0xb6197119.toInt()).toChar(),
                                (app.keystore.CharKeyOne.key() xor 0xb6197165.toInt()).toChar()
                            ), HexUtils.toHex(encryptedKey))
                        .commit()
                ) {
                    // The legacy file is left in place, so a later call can retry the migration.
                    return SessionResult.FAILED
                } else {
                    // Method that removes the stored file, looked up by reflection
                    val deleteMethod = Class.forName(
                        app.keystore.StringDecoder.decode("", (app.keystore.CharKeyProvider.key() xor 0xe2ad9202.toInt()).toChar(), (app.keystore.XorKeyD.key() xor 0x478fad44).toChar(), (app.keystore.CharKeyProvider.key() xor 0xe2ad92d6.toInt()).toChar())
                    ).getMethod(
                        app.keystore.StringDecoder.decode("", (app.keystore.XorKeyC.key() xor 0xc160dc14.toInt()).toChar(), (app.keystore.XorKeyD.key() xor 0x478fad91).toChar(), (0x478fad1e xor app.keystore.XorKeyD.key()).toChar()),
                        Class.forName(
                            app.keystore.StringDecoder.decode("", (app.keystore.XorKeyD.key() xor 0x478fad73).toChar(), (app.keystore.CharKeyOne.key() xor 0xb61971da.toInt()).toChar(), (app.keystore.XorKeyD.key() xor 0x478fad1b).toChar())
                        )
                    )
                    try {
                        // Runs while the input stream is still open, inside the use block.
                        deleteMethod.invoke(appContext, keyFileName) as Boolean
                    } catch (invocationError: InvocationTargetException) {
                        throw invocationError.cause!!
                    }
                }
            }
            return SessionResult.MIGRATED
        } catch (e: FileNotFoundException) {
            return SessionResult.NO_LEGACY_KEY
        } catch (e: Exception) {
            // Only security and I/O errors are reported; every other exception, including the
            // short-read ApiException, is just rewrapped.
            if (e is GeneralSecurityException || e is IOException) {
                errorReporter.report(
                    app.keystore.StorageException(
                        e,
                        app.keystore.StorageException.Kind.LEGACY_KEY_MIGRATION
                    )
                )
            }
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e)
        }
    }
}
