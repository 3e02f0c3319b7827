/*
 * Reads encrypted key material and its IV from preference entries, decrypts them, pads the
 * plaintext to a fixed length, wraps it again and stores the wrapped data and its IV as new
 * entries. migrate reads from the private preferences file opened at construction and first checks
 * which entries exist. It then runs decrypt and unwrapMessage on a freshly built helper and
 * commits both new entries in one edit.
 */
package app.keystore

import android.content.Context
import android.content.SharedPreferences
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Re-encrypts key material kept under one set of preference keys and stores it under another.
 */
internal class LegacyKeyMigratorImpl(private val context: Context) : LegacyKeyMigrator {

    /**
     * The non-null assertion throws during construction if the logging factory returns null.
     */
    private val logger: Logger = LoggerFactory.getLogger(LegacyKeyMigratorImpl::class.java)!!

    /**
     * Opened once per instance in MODE_PRIVATE, so every read and the final commit in migrate act
     * on this same file.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(
        StringFingerprintTask.decode("", SeedMaskSource.seedMask().xor(0xb61971a2.toInt()).toChar(), KeyMaskSource.keyMask().xor(0xe2ad92a5.toInt()).toChar(), SaltMaskSource.saltMask().xor(0x478fad18.toInt()).toChar()), Context.MODE_PRIVATE)

    /**
     * Builds a new helper over a fresh DeviceKeyStore on each call; migrate calls it only after
     * the presence check passes.
     */
    private fun createHelper(): CipherHelper {
        return SecureChannel(DeviceKeyStore(context))
    }

    override fun migrate(): LegacyKeyMigrator.SessionResult {
        val hasNew = preferences.getString(StringFingerprintTask.decode("", ShiftMaskSource.shiftMask().xor(0xc160dce7.toInt()).toChar(), SeedMaskSource.seedMask().xor(0xb6197149.toInt()).toChar(), SeedMaskSource.seedMask().xor(0xb6197160.toInt()).toChar()), null) != null
        val hasOld = preferences.getString(StringFingerprintTask.decodeText("", KeyMaskSource.keyMask().xor(0xe2ad921a.toInt()).toChar(), ShiftMaskSource.shiftMask().xor(0xc160dc98.toInt()).toChar()), null) != null

        // Proceeds only when the entry read into hasNew is set and the one read into hasOld is
        // not; any other combination returns NOT_MIGRATED with nothing written.
        if (!hasNew || hasOld) return LegacyKeyMigrator.SessionResult.NOT_MIGRATED

        val helper = createHelper()
        // Both reads yield null when an entry is absent, and the values go into EncryptedData
        // unchanged, with ANDROID_KEY_NAME in both key-name slots.
        val encryptedKeyPair = preferences.getString(StringFingerprintTask.decodeText("", SeedMaskSource.seedMask().xor(0xb61971b8.toInt()).toChar(), SeedMaskSource.seedMask().xor(0xb6197167.toInt()).toChar()), null)
        val iv = preferences.getString(StringFingerprintTask.decode("", KeyMaskSource.keyMask().xor(0xe2ad92b7.toInt()).toChar(), KeyMaskSource.keyMask().xor(0xe2ad9264.toInt()).toChar(), SeedMaskSource.seedMask().xor(0xb6197167.toInt()).toChar()), null)
        val encryptedData = EncryptedData(
            encryptedKeyPair,
            EncryptedData.KeyName.ANDROID_KEY_NAME,
            iv,
            EncryptedData.KeyName.ANDROID_KEY_NAME,
            null
        )

        var decryptedKeyPair = helper.decrypt(encryptedData)
        // Only key material shorter than the maximum length is migrated, padded up to that length
        if (decryptedKeyPair.size >= readMaxLength()) return LegacyKeyMigrator.SessionResult.NOT_MIGRATED
        // copyOf appends zero bytes, so a 100-byte result becomes 32,767 bytes ending in 32,667
        // zeros.
        decryptedKeyPair = decryptedKeyPair.copyOf(readMaxLength())

        // The padded bytes are wrapped again with a null second argument, and the result's
        // dataText and ivText supply the two stored strings.
        val keyPair: EncryptedData = helper.unwrapMessage(decryptedKeyPair, null)
        // Both entries go into one editor, and commit writes them synchronously and returns
        // whether they reached storage.
        val saveSuccess = preferences.edit().apply {
            putString(StringFingerprintTask.decodeText("", KeyMaskSource.keyMask().xor(0xe2ad9255.toInt()).toChar(), KeyMaskSource.keyMask().xor(0xe2ad92d8.toInt()).toChar()), keyPair.dataText())
            putString(StringFingerprintTask.decode("", KeyMaskSource.keyMask().xor(0xe2ad921c.toInt()).toChar(), KeyMaskSource.keyMask().xor(0xe2ad92ac.toInt()).toChar(), SeedMaskSource.seedMask().xor(0xb6197164.toInt()).toChar()), keyPair.ivText())
        }.commit()

        // A false commit yields FAILED rather than NOT_MIGRATED.
        return if (saveSuccess) LegacyKeyMigrator.SessionResult.MIGRATED
        else LegacyKeyMigrator.SessionResult.FAILED
    }

    companion object {
        @JvmField
        val primaryKeyName = StringFingerprintTask.decodeText("", KeyMaskSource.keyMask().xor(0xe2ad92f7.toInt()).toChar(), SaltMaskSource.saltMask().xor(0x478fad1a.toInt()).toChar())

        @JvmField
        val secondaryKeyName = StringFingerprintTask.decodeText("", SeedMaskSource.seedMask().xor(0xb61971cd.toInt()).toChar(), SeedMaskSource.seedMask().xor(0xb6197167.toInt()).toChar())

        @JvmField
        val tertiaryKeyName = StringFingerprintTask.decodeText("", SeedMaskSource.seedMask().xor(0xb6197114.toInt()).toChar(), ShiftMaskSource.shiftMask().xor(0xc160dc9a.toInt()).toChar())

        /**
         * The limit is private and is never reassigned here, so migrate always compares against
         * 32,767: a 32,767-byte result is rejected, while a 32,766-byte one gains one zero byte.
         */
        private var maxLength = 32_767
        fun readMaxLength() = maxLength
    }
}
