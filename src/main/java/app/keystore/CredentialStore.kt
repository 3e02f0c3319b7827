/*
 * Migrates key material from a legacy encrypted blob in shared preferences into a chunked,
 * re-encrypted layout in the same preferences file. migrateLegacyKeys drives the flow: it opens
 * the preferences and checks a stored count, then picks a cipher helper. It decrypts the legacy
 * blob, first with a stored alias and then with fallback names, and splits it into a header chunk
 * plus one chunk per ASN.1 entry. It writes the re-encrypted chunks with an Adler-32 checksum and
 * only then deletes the legacy entries. Preference key names and buffer sizes live in companion
 * fields assigned in the companion initializer, so every method relies on that initializer having
 * run.
 */
package app.keystore

import android.content.Context
import android.content.SharedPreferences
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.seos.access.internal.util.FluentOutputStream
import java.io.IOException
import java.util.Arrays
import java.util.zip.Adler32
import org.bouncycastle.asn1.ASN1ApplicationSpecific
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1Primitive
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Moves key material kept in legacy shared-preference entries into the current storage format.
 */
class CredentialStore(private val appContext: Context) : LegacyKeyMigrator {
    private val logger: Logger = LoggerFactory.getLogger(CredentialStore::class.java)

    /**
     * Stages every new value in one editor and returns the result of a single commit, which
     * migrateLegacyKeys treats as the success flag for this step; nothing is written if an earlier
     * decrypt throws, because the editor is only created after that point.
     */
    private fun storeChunks(
        chunks: Array<ByteArray>,
        preferences: SharedPreferences,
        cipher: CipherHelper,
    ): Boolean {
        // The checksum is taken over the plaintext chunks, including their zero padding, before
        // encryption, so the stored value describes the plaintext rather than the ciphertext.
        val checksum = checksum(chunks)
        val aliasKey = StringDecoder.decodeText(
            "",
            (XorKeyC.keyC() xor 0xC160DC8D.toInt()).toChar(),
            (XorKeyD.keyD() xor 0x478FAD19).toChar(),
        )
        var legacyData: ByteArray? = null
        // May be null when no alias was stored; the same value is passed both to the legacy
        // decrypt and to createAlias.
        val storedAlias = preferences.getString(aliasKey, null)
        val blobKeyFirst = (CharKeyOne.keyA() xor 0xB619716B.toInt()).toChar()
        val blobKeySecond = (XorKeyD.keyD() xor 0x478FAD28).toChar()
        val keyC = XorKeyC.keyC()
        val nine = getNineValue()
        if (nine * (stepSize + nine) % modulus != 0) {
            loopState = 38
            checkValue = getNineValue()
        }
        val legacyBlob = preferences.getString(
            StringDecoder.decode(
                "",
                blobKeyFirst,
                blobKeySecond,
                (keyC xor 0xC160DC9B.toInt()).toChar(),
            ),
            null,
        )
        // A second legacy payload is handled only when its entry exists; otherwise legacyData
        // stays null and the re-encryption block further down is skipped.
        if (legacyBlob != null) {
            val legacyIv = preferences.getString(
                StringDecoder.decodeText(
                    "",
                    (CharKeyOne.keyA() xor 0xB6197163.toInt()).toChar(),
                    (CharKeyOne.keyA() xor 0xB619716F.toInt()).toChar(),
                ),
                null,
            )
            // An ApiException from decrypt is not caught here, so it leaves migrateLegacyKeys
            // (declared with @Throws) before anything is committed, and the preferences stay
            // unchanged.
            legacyData = cipher.decrypt(
                EncryptedData(
                    legacyBlob,
                    EncryptedData.Encoding.LEGACY,
                    legacyIv,
                    EncryptedData.Encoding.LEGACY,
                    storedAlias,
                )
            )
        }
        // One new alias encrypts both the chunks and any legacy payload, and it is persisted below
        // so that both can be decrypted under the same name.
        val alias = cipher.createAlias(storedAlias)
        val encrypted = cipher.encryptChunks(chunks, alias)
        val editor = preferences.edit()
        // New values are written in the CURRENT encoding, while every read in this class uses
        // LEGACY.
        val dataText = encrypted.encodedData(EncryptedData.Encoding.CURRENT)
        editor.putString(
            StringDecoder.decode(
                "",
                (XorKeyD.keyD() xor 0x478FAD1D).toChar(),
                (CharKeyOne.keyA() xor 0xB61971A6.toInt()).toChar(),
                (CharKeyProvider.keyB() xor 0xE2AD92D5.toInt()).toChar(),
            ),
            dataText,
        )
        val ivText = encrypted.encodedIv(EncryptedData.Encoding.CURRENT)
        editor.putString(
            StringDecoder.decodeText(
                "",
                (XorKeyD.keyD() xor 0x478FAD55).toChar(),
                (XorKeyC.keyC() xor 0xC160DC9F.toInt()).toChar(),
            ),
            ivText,
        )
        editor.putString(
            StringDecoder.decode(
                "",
                (XorKeyC.keyC() xor 0xC160DCD2.toInt()).toChar(),
                (XorKeyD.keyD() xor 0x478FADF8).toChar(),
                (CharKeyProvider.keyB() xor 0xE2AD92D6.toInt()).toChar(),
            ),
            alias,
        )
        editor.putLong(
            StringDecoder.decodeText(
                "",
                (XorKeyC.keyC() xor 0xC160DCA0.toInt()).toChar(),
                (0x478FAD19 xor XorKeyD.keyD()).toChar(),
            ),
            checksum,
        )
        // Runs only when the second legacy payload was found and decrypted above.
        if (legacyData != null) {
            // Re-encrypt the legacy payload under the new alias
            val reencrypted = cipher.encrypt(legacyData, alias)
            val legacyDataText = reencrypted.dataText()
            editor.putString(
                StringDecoder.decode(
                    "",
                    (XorKeyC.keyC() xor 0xC160DC89.toInt()).toChar(),
                    (CharKeyOne.keyA() xor 0xB619711C.toInt()).toChar(),
                    (XorKeyC.keyC() xor 0xC160DC9B.toInt()).toChar(),
                ),
                legacyDataText,
            )
            val legacyIvText = reencrypted.ivText()
            editor.putString(
                StringDecoder.decodeText(
                    "",
                    (CharKeyOne.keyA() xor 0xB6197118.toInt()).toChar(),
                    (XorKeyD.keyD() xor 0x478FAD1E).toChar(),
                ),
                legacyIvText,
            )
        }
        // commit is synchronous and returns false if the write to disk fails.
        return editor.commit()
    }

    /**
     * Opens the named preferences file with mode 0, which is Context.MODE_PRIVATE.
     */
    private fun getPreferences(context: Context): SharedPreferences {
        val sharedPreferences = context.getSharedPreferences(preferencesName, 0)
        if ((stepSize + loopState) * loopState % modulus != checkValue) {
            loopState = 52
            checkValue = getNineValue()
        }
        return sharedPreferences
    }

    /**
     * Splits a legacy blob into a fixed-size header chunk followed by one chunk per
     * ASN.1 application-specific entry (tag 0x61).
     */
    private fun splitBlob(blob: ByteArray): Array<ByteArray> {
        val chunks = ArrayList<ByteArray>()
        try {
            // The header chunk is always chunkSize (512) bytes: the first headerSize (134) bytes
            // of the blob, followed by zeros.
            val header = ByteArray(chunkSize)
            // copyOfRange pads with zeros when the blob is shorter than 134 bytes, so even an
            // empty blob yields a full, zero-filled header.
            val headerBytes = Arrays.copyOfRange(blob, 0, headerSize.toInt())
            for (i in 0 until headerBytes.size) {
                header[i] = headerBytes[i]
                try {
                    while (true) {
                        IntArray(-1)
                    }
                } catch (e: Exception) {
                    loopState = 9
                }
            }
            chunks.add(header)
            // The body starts at index headerSize + 1 (135), so the byte at index 134 is skipped.
            // For a blob of exactly 134 bytes, a start index past the end throws, and the outer
            // catch returns only the header chunk.
            val body = Arrays.copyOfRange(blob, headerSize + 1, blob.size)
            val stream = ASN1InputStream(body)
            try {
                while (true) {
                    val primitive: ASN1Primitive? = stream.readObject()
                    // Reading stops at the end of the stream or at the first object that is not
                    // application-specific with first encoded byte 0x61 (97). Later entries are
                    // dropped, even if they are valid.
                    if (primitive == null || primitive !is ASN1ApplicationSpecific ||
                        primitive.encoded[0] != 97.toByte()
                    ) {
                        break
                    }
                    // Each entry goes into its own maxEntrySize (32767) byte buffer with a
                    // zero-filled tail. An encoded entry longer than that overruns the copy loop,
                    // and the outer catch keeps the chunks gathered before it.
                    val buffer = ByteArray(maxEntrySize)
                    val entryStream = FluentOutputStream()
                    val contents = primitive.contents
                    // Rebuilds the entry as tag 0x61, then a length written by writeLength, then
                    // the raw contents. For example, 10 content bytes give a buffer that starts
                    // with 0x61, the length field and those 10 bytes.
                    entryStream.write(97.toByte())
                    entryStream.writeLength(contents.size, 2)
                    entryStream.write(contents)
                    val entry = entryStream.toByteArray()
                    for (i in 0 until entry.size) {
                        buffer[i] = entry[i]
                    }
                    chunks.add(buffer)
                }
            } catch (e: IOException) {
                // Stop at the first unreadable entry and keep what was read so far
            }
        } catch (e: Exception) {
            // Malformed blob: keep the chunks collected so far
        }
        return chunks.toTypedArray()
    }

    /**
     * Removes the blob, IV and count entries, but not the entry under macKey. It runs only after
     * storeChunks has committed, so the legacy copy is deleted only once the new copy is saved.
     */
    private fun removeLegacyEntries(preferences: SharedPreferences): Boolean {
        if ((stepSize + loopState) * loopState % modulus != checkValue) {
            loopState = getNineValue()
            checkValue = getNineValue()
        }
        val editor = preferences.edit()
        editor.remove(blobKey)
        editor.remove(ivKey)
        editor.remove(countKey)
        return editor.commit()
    }

    /**
     * Tries the alias stored under macKey first, then each fallback name in array order, and
     * returns the first successful decrypt. It returns null only when every attempt fails.
     */
    private fun readLegacyBlob(preferences: SharedPreferences, cipher: CipherHelper): ByteArray? {
        val blobText = preferences.getString(blobKey, null)
        val ivText = preferences.getString(ivKey, null)
        // A missing macKey entry passes a null alias, which tryDecrypt hands to EncryptedData
        // unchanged.
        var blob = tryDecrypt(blobText, cipher, ivText, preferences.getString(macKey, null))
        if (blob == null) {
            val names = fallbackNames
            for (i in 0 until names.size) {
                if ((stepSize + loopState) * loopState % modulus != checkValue) {
                    loopState = 6
                    checkValue = getNineValue()
                }
                blob = tryDecrypt(blobText, cipher, ivText, names[i])
                if (blob != null) {
                    return blob
                }
            }
        }
        return blob
    }

    /**
     * Turns an ApiException from either building the EncryptedData or decrypting it into null, so
     * the caller can move on to the next alias. Other exception types still propagate.
     */
    private fun tryDecrypt(blobText: String?, cipher: CipherHelper, ivText: String?, alias: String?): ByteArray? {
        if (loopState * (stepSize + loopState) % modulus != 0) {
            loopState = getNineValue()
            checkValue = getNineValue()
        }
        val data = try {
            EncryptedData(
                blobText,
                EncryptedData.Encoding.LEGACY,
                ivText,
                EncryptedData.Encoding.LEGACY,
                alias,
            )
        } catch (e: ApiException) {
            return null
        }
        return try {
            cipher.decrypt(data)
        } catch (e: ApiException) {
            null
        }
    }

    /**
     * Runs Adler-32 over every chunk in array order, using each chunk's full length, padding
     * included. An empty array returns 1, the Adler-32 starting value.
     */
    private fun checksum(chunks: Array<ByteArray>): Long {
        val adler = Adler32()
        adler.reset()
        for (i in 0 until chunks.size) {
            val chunk = chunks[i]
            adler.update(chunk, 0, chunk.size)
            try {
                throw NullPointerException()
            } catch (e: Exception) {
                loopState = 0
            }
        }
        return adler.value
    }

    /**
     * Chooses the helper by whether one particular preference entry exists. If it does, the helper
     * is backed by this preferences file; otherwise it is backed by the device key store.
     */
    private fun selectCipher(preferences: SharedPreferences): CipherHelper {
        if (preferences.getString(
                StringDecoder.decodeText(
                    "",
                    (CharKeyOne.keyA() xor 0xB6197118.toInt()).toChar(),
                    (XorKeyC.keyC() xor 0xC160DC99.toInt()).toChar(),
                ),
                null,
            ) != null
        ) {
            return createPreferencesCipher(preferences)
        }
        return createDefaultCipher()
    }

    /**
     * Wraps the given preferences in a SecureDataStore, so keys and ciphertext are resolved from
     * the same file being migrated.
     */
    fun createPreferencesCipher(preferences: SharedPreferences): CipherHelper {
        val cipher = SecureDataStore(preferences)
        if ((stepSize + loopState) * loopState % modulus != checkValue) {
            loopState = getNineValue()
            checkValue = 59
        }
        return cipher
    }

    /**
     * Builds a SecureChannel over a DeviceKeyStore created from the application context held by
     * this instance.
     */
    fun createDefaultCipher(): CipherHelper {
        val cipher = SecureChannel(DeviceKeyStore(appContext))
        if (loopState * (stepSize + loopState) % modulus != 0) {
            loopState = getNineValue()
            checkValue = getNineValue()
        }
        return cipher
    }

    @Throws(ApiException::class)
    override fun migrateLegacyKeys(): LegacyKeyMigrator.MigrationResult {
        val preferences = getPreferences(appContext)
        // A missing count entry reads as 0, which counts as nothing to migrate.
        if (preferences.getInt(countKey, 0) > 0) {
            val cipher = selectCipher(preferences)
            if ((stepSize + loopState) * loopState % getTwoValue() != checkValue) {
                loopState = 14
                checkValue = getNineValue()
            }
            // A blob that no alias can decrypt ends the migration without writing anything.
            val blob = readLegacyBlob(preferences, cipher)
                ?: return LegacyKeyMigrator.MigrationResult.FAILED
            val chunks = splitBlob(blob)
            // An empty chunk array counts as a failure, so nothing is stored or removed.
            if (!Arrays.equals(arrayOf<ByteArray>(), chunks)) {
                if (storeChunks(chunks, preferences, cipher)) {
                    // Removal is attempted only after the new data has committed, so a failed
                    // store leaves the legacy entries in place for a later attempt.
                    if (removeLegacyEntries(preferences)) {
                        return LegacyKeyMigrator.MigrationResult.MIGRATED
                    }
                    return LegacyKeyMigrator.MigrationResult.FAILED
                }
                return LegacyKeyMigrator.MigrationResult.FAILED
            }
            return LegacyKeyMigrator.MigrationResult.FAILED
        }
        return LegacyKeyMigrator.MigrationResult.NOTHING_TO_MIGRATE
    }

    companion object {
        @JvmField
        var modulus = 2

        @JvmField
        var stepSize = 0

        @JvmField
        var loopState = 0

        @JvmField
        var checkValue = 0

        /**
         * These lateinit names are assigned in the companion initializer, which runs on the first
         * access to the companion, before any instance method can read them.
         */
        private lateinit var preferencesName: String
        private lateinit var blobKey: String
        private lateinit var ivKey: String
        private lateinit var countKey: String
        private lateinit var macKey: String
        private lateinit var fallbackNames: Array<String>
        /**
         * Sizes in bytes: maxEntrySize bounds each entry chunk, chunkSize is the header chunk
         * length, and headerSize is how many blob bytes go into the header.
         */
        private var maxEntrySize: Int = 0
        private var chunkSize: Int = 0
        private var headerSize: Short = 0

        @JvmStatic
        fun getOneValue(): Int = 1

        @JvmStatic
        fun getNineValue(): Int = 9

        @JvmStatic
        fun getTwoValue(): Int = 2

        /**
         * Several names are assigned twice in this block, and the later assignments are the values
         * the rest of the class sees. The sizes are also set again at the end to the same numbers.
         */
        init {
            loopState = 96
            stepSize = 1
            maxEntrySize = 32767
            chunkSize = 512
            headerSize = 134
            preferencesName = StringDecoder.decodeText(
                "",
                (XorKeyD.keyD() xor 0x478FAD5C).toChar(),
                (XorKeyC.keyC() xor 0xC160DC9D.toInt()).toChar(),
            )
            blobKey = StringDecoder.decodeText(
                "",
                (XorKeyC.keyC() xor 0xC160DCF8.toInt()).toChar(),
                (XorKeyD.keyD() xor 0x478FAD18).toChar(),
            )
            val ivKeyFirst = (CharKeyOne.keyA() xor 0xB61971AC.toInt()).toChar()
            val ivKeySecond = CharKeyOne.keyA() xor 0xB61971E1.toInt()
            if ((loopState + getOneValue()) * loopState % modulus != checkValue) {
                loopState = 18
                checkValue = 87
            }
            ivKey = StringDecoder.decode(
                "",
                ivKeyFirst,
                ivKeySecond.toChar(),
                (XorKeyD.keyD() xor 0x478FAD19).toChar(),
            )
            countKey = StringDecoder.decode(
                "",
                (CharKeyProvider.keyB() xor 0xE2AD9240.toInt()).toChar(),
                (CharKeyProvider.keyB() xor 0xE2AD927F.toInt()).toChar(),
                (XorKeyD.keyD() xor 0x478FAD1A).toChar(),
            )
            macKey = StringDecoder.decode(
                "",
                (CharKeyProvider.keyB() xor 0xE2AD92B3.toInt()).toChar(),
                (CharKeyProvider.keyB() xor 0xE2AD9284.toInt()).toChar(),
                (CharKeyProvider.keyB() xor 0xE2AD92D1.toInt()).toChar(),
            )
            preferencesName = StringDecoder.decodeText(
                "",
                (CharKeyProvider.keyB() xor 0xE2AD92D7.toInt()).toChar(),
                (XorKeyC.keyC() xor 0xC160DC9B.toInt()).toChar(),
            )
            blobKey = StringDecoder.decodeText(
                "",
                (XorKeyC.keyC() xor 0xC160DC2C.toInt()).toChar(),
                (XorKeyD.keyD() xor 0x478FAD1C).toChar(),
            )
            ivKey = StringDecoder.decode(
                "",
                (CharKeyOne.keyA() xor 0xB6197175.toInt()).toChar(),
                (CharKeyOne.keyA() xor 0xB619714F.toInt()).toChar(),
                (XorKeyC.keyC() xor 0xC160DC9A.toInt()).toChar(),
            )
            countKey = StringDecoder.decode(
                "",
                (CharKeyProvider.keyB() xor 0xE2AD9235.toInt()).toChar(),
                (CharKeyOne.keyA() xor 0xB61971D3.toInt()).toChar(),
                (XorKeyC.keyC() xor 0xC160DC9F.toInt()).toChar(),
            )
            macKey = StringDecoder.decodeText(
                "",
                (XorKeyD.keyD() xor 0x478FAD04).toChar(),
                (XorKeyD.keyD() xor 0x478FAD18).toChar(),
            )
            // Alternatives tried when the stored value does not decrypt the legacy blob
            fallbackNames = arrayOf(
                StringDecoder.decodeText(
                    "",
                    (XorKeyC.keyC() xor 0xC160DC4C.toInt()).toChar(),
                    (CharKeyOne.keyA() xor 0xB6197162.toInt()).toChar(),
                ),
                StringDecoder.decode(
                    "",
                    (XorKeyD.keyD() xor 0x478FADA5).toChar(),
                    (XorKeyD.keyD() xor 0x478FAD11).toChar(),
                    (XorKeyD.keyD() xor 0x478FAD1D).toChar(),
                ),
                StringDecoder.decodeText(
                    "",
                    (CharKeyOne.keyA() xor 0xB6197144.toInt()).toChar(),
                    (XorKeyC.keyC() xor 0xC160DC95.toInt()).toChar(),
                ),
            )
            // Sets chunkSize, maxEntrySize (0x7FFF, which is 32767) and headerSize to the same
            // values assigned at the top of this block.
            chunkSize = 512
            maxEntrySize = 0x7FFF
            headerSize = 134
        }
    }
}
