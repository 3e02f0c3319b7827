/*
 * Encrypts and decrypts byte payloads with AES keys held in the Android key store, using one key
 * per alias resolved through CipherHelper.CipherTransformation. encryptData resolves the alias and
 * gets or creates the key with getOrCreateKey, then encryptPayload streams the bytes through the
 * CBC cipher from createCipher. It returns the cipher text, the cipher's IV and the alias
 * together, and decryptData reads that alias and IV back to undo the work. All instances share one
 * lazily loaded KeyStore held in the companion object, and failures reach callers as ApiException
 * with an InternalErrorCode.
 */
package app.keystore

import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import org.slf4j.LoggerFactory

/**
 * The preferences are read only by deleteAllKeys, and the open members let subclasses replace
 * cipher, key and alias handling.
 */
open class SecureDataStore(private val preferences: SharedPreferences) : DataStorageCipher() {


    /**
     * Pairs a condition with a stream buffer size, and the first policy whose condition returns
     * true decides the size.
     */
    data class ChunkPolicy(val condition: () -> Boolean, val bufferSize: Int)


    private val logger3 = LoggerFactory.getLogger(SecureDataStore::class.java)!!

    /**
     * The only policy's condition always returns true, so bufferSize resolves to 2048 with this
     * list.
     */
    private val chunkPolicies = listOf(
            ChunkPolicy({ true }, 2048)
    )

    // Stream buffer size: taken from the first policy whose condition holds, 16 KiB otherwise
    private val bufferSize = chunkPolicies.firstOrNull { chunkPolicy: ChunkPolicy -> chunkPolicy.condition() }?.bufferSize ?: 16 * 1024

    /**
     * No IV is passed at init, so the cipher picks its own, and c.iv must be read and stored with
     * the cipher text or decryptPayload cannot rebuild the first block. keAlias is only recorded
     * in the result and the error message.
     */
    private fun encryptPayload(data: ByteArray, key: Key, keAlias: String): EncryptedData {
        try {
            val c = createCipher()
            c.init(Cipher.ENCRYPT_MODE, key)
            val encPayload = runCipher(c, data)
            return EncryptedData(encPayload, c.iv, keAlias)
        } catch (e: InvalidKeyException) {
            // The message joins decoded text pieces with the alias, key algorithm, key format and
            // encoded length, and a decoded fallback replaces the length when key.encoded is null.
            throw RuntimeException(
                    StringDecoder2.decodeText("",
                            (CharKeySource.seed() xor 0xe2ad92d2.toInt()).toChar(),
                            (XorKeyC.seed() xor 0xb6197160.toInt()).toChar()) +
                            keAlias + StringDecoder2.decodeText("",
                            (CharKeySourceC.seed() xor 0xc160dcd7.toInt()).toChar(),
                            (CharKeySourceC.seed() xor 0xc160dc99.toInt()).toChar()) +
                            key.algorithm + StringDecoder2.decodeText("",
                            (CharKeySource.seed() xor 0xe2ad92c0.toInt()).toChar(),
                            (CharKeySource.seed() xor 0xe2ad92d6.toInt()).toChar()) +
                            key.format + StringDecoder2.decode("",
                            (CharKeySourceC.seed() xor 0xc160dcd8.toInt()).toChar(),
                            (CharKeySourceD.seed() xor 0x478fad76).toChar(),
                            (XorKeyC.seed() xor 0xb6197161.toInt()).toChar()) +
                            StringDecoder2.decode("",
                            (CharKeySourceD.seed() xor 0x478fadc8).toChar(),
                            (XorKeyC.seed() xor 0xb6197128.toInt()).toChar(),
                            (CharKeySourceC.seed() xor 0xc160dc9e.toInt()).toChar()) +
                            (key.encoded?.size?.toString() ?: StringDecoder2.decodeText("",
                            (CharKeySourceD.seed() xor 0x478fadea).toChar(),
                            (CharKeySourceD.seed() xor 0x478fad16).toChar())), e)
        } catch (e: GeneralSecurityException) {
            // Other failures are wrapped as RuntimeException, which encryptData then rewraps as
            // ApiException with DATA_STORAGE_ENCRYPTION_FAILED.
            throw RuntimeException(e)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    /**
     * The key and IV must be the ones used by encryptPayload, and any setup or streaming failure
     * becomes DATA_STORAGE_DECRYPTION_FAILED.
     */
    private fun decryptPayload(encryptedData: ByteArray, key: Key, initVector: ByteArray): ByteArray {
        return try {
            val c = createCipher()
            c.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(initVector))
            runCipher(c, encryptedData)
        } catch (e: GeneralSecurityException) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e: IOException) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        }
    }

    /**
     * Closing the cipher stream through use runs the final cipher step, which writes the last
     * padded block, so the output is read only after the block ends. For example, 20 input bytes
     * with PKCS7 padding on 16-byte AES blocks give 32 output bytes.
     */
    @Throws(IOException::class)
    private fun runCipher(cipher: Cipher, inputBytes: ByteArray): ByteArray {
        val inputStream = ByteArrayInputStream(inputBytes)
        val outputStream = ByteArrayOutputStream()
        val cipherOutputStream = CipherOutputStream(outputStream, cipher)
        cipherOutputStream.use {
            inputStream.copyTo(cipherOutputStream, bufferSize = bufferSize)
            inputStream.close()
        }
        return outputStream.toByteArray()
    }

    /**
     * The name resolves to a transformation, with DEFAULT as the fallback argument, before any key
     * store work is done.
     */
    override fun createKeyAlias(keyName: String?): String {
        val alias: String = try {
            CipherHelper.CipherTransformation.fromName(keyName, CipherHelper.CipherTransformation.DEFAULT).resolve().name
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.INTERNAL_ERROR, e)
        }
        try {
            // Deleting first makes getOrCreateKey generate a fresh key instead of returning the
            // stored one, so data encrypted earlier under this alias can't be decrypted
            // afterwards.
            deleteKeyAlias(alias)
            getOrCreateKey(alias)
            return alias
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.INTERNAL_ERROR, e)
        }
    }

    override fun checkIntegrity(): Boolean {
        return false
    }

    /**
     * A key store that can't be read makes containsKeyAlias return false, so nothing is deleted in
     * that case.
     */
    open fun deleteKeyAlias(alias: String) {
        try {
            
            val containsAlias = containsKeyAlias(alias)

            if (containsAlias) {
                keyStore.deleteEntry(alias)
            }
        } catch (e: KeyStoreException) {
            // A failed delete is ignored
        }
    }

    /**
     * The block mode and padding must match those that generateKey authorizes for the key, or
     * cipher init with that key fails.
     */
    @Throws(NoSuchPaddingException::class, NoSuchAlgorithmException::class)
    open fun createCipher(): Cipher = Cipher.getInstance("AES/CBC/PKCS7Padding" + StringDecoder2.decode("",
            (XorKeyC.seed() xor 0xb61971d0.toInt()).toChar(),
            (XorKeyC.seed() xor 0xb619714b.toInt()).toChar(),
            (XorKeyC.seed() xor 0xb6197160.toInt()).toChar()))

    @Throws(UnrecoverableKeyException::class, NoSuchAlgorithmException::class, KeyStoreException::class,
            NoSuchProviderException::class, InvalidAlgorithmParameterException::class)
    /**
     * Key store entries here have no password, hence the null. An entry missing either the key or
     * the alias leads to a new key, which the Android key store provider saves under the alias as
     * it generates it.
     */
    open fun getOrCreateKey(alias: String): Key {
        val keyStore: KeyStore = keyStore
        var key = keyStore.getKey(alias, null)

        
        if (key == null || !keyStore.containsAlias(alias)) {
            
            key = generateKey(alias)
        }

        return key
    }

    @Throws(NoSuchProviderException::class, NoSuchAlgorithmException::class, InvalidAlgorithmParameterException::class)
    open fun generateKey(alias: String): Key {
        val secretKey: SecretKey
        val keyGenerator: KeyGenerator = KeyGenerator.getInstance(
                "AES" + StringDecoder2.decode("",
                        (XorKeyC.seed() xor 0xb6197145.toInt()).toChar(),
                        (CharKeySourceC.seed() xor 0xc160dc85.toInt()).toChar(),
                        (XorKeyC.seed() xor 0xb6197166.toInt()).toChar()),
                "AndroidKeyStore" + StringDecoder2.decodeText("",
                        (XorKeyC.seed() xor 0xb6197149.toInt()).toChar(),
                        (XorKeyC.seed() xor 0xb6197161.toInt()).toChar()))
        val keySpec = KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes("CBC" + StringDecoder2.decodeText("",
                        (XorKeyC.seed() xor 0xb6197138.toInt()).toChar(),
                        (CharKeySource.seed() xor 0xe2ad92d0.toInt()).toChar()))
                .setEncryptionPaddings("PKCS7Padding" + StringDecoder2.decode("",
                        (XorKeyC.seed() xor 0xb6197198.toInt()).toChar(),
                        (CharKeySourceC.seed() xor 0xc160dc5e.toInt()).toChar(),
                        (XorKeyC.seed() xor 0xb6197160.toInt()).toChar()))
                .setUserAuthenticationRequired(false)

                .setRandomizedEncryptionRequired(false)

                .setKeySize(KEY_SIZE)
                .build()

        // Generation stores the entry in the Android key store under the alias given in keySpec.
        keyGenerator.init(keySpec)
        secretKey = keyGenerator.generateKey()

        return secretKey
    }

    /**
     * Aliases equal the enum names, so every transformation's key is removed. The preference
     * removal uses commit, which writes before returning, and any failure becomes INTERNAL_ERROR.
     */
    override fun deleteAllKeys() {
        try {
            CipherHelper.CipherTransformation.values().forEach { cipherTransformation: CipherHelper.CipherTransformation ->
                run {
                    deleteKeyAlias(cipherTransformation.name)
                }
            }
            preferences.edit()
                    .remove(StringDecoder2.decodeText("",
                            (CharKeySourceC.seed() xor 0xc160dc98.toInt()).toChar(),
                            (CharKeySourceD.seed() xor 0x478fad1c).toChar()))
                    .commit()
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.INTERNAL_ERROR, e)
        }
    }

    /**
     * Unlike createKeyAlias, this path doesn't call resolve, so the alias stored in the result is
     * the enum name that fromName returns.
     */
    override fun encryptData(data: ByteArray, alias: String?): EncryptedData {
        try {
            val keyAlias = CipherHelper.CipherTransformation.fromName(alias,
                            CipherHelper.CipherTransformation.DEFAULT).name
            val key = getOrCreateKey(keyAlias)
            return encryptPayload(data, key, keyAlias)
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e)
        }
    }

    open fun containsKeyAlias(alias: String): Boolean {
        return try {
            keyStore.containsAlias(alias)
        } catch (e: KeyStoreException) {
            false
        }
    }

    /**
     * If the stored alias has no key, getOrCreateKey creates a new one, which cannot recover data
     * encrypted with the lost key.
     */
    override fun decryptData(encryptedData: EncryptedData): ByteArray {
        return try {
            val keyAlias = encryptedData.alias()
            val key = getOrCreateKey(keyAlias)
            decryptPayload(encryptedData.cipherText(), key, encryptedData.initVector())
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        }
    }

    companion object {
        /**
         * Key length in bits, passed to setKeySize in generateKey.
         */
        private const val KEY_SIZE = 128

        private val PAYLOAD_SEPARATOR = StringDecoder2.decodeText("",
                (XorKeyC.seed() xor 0xb6197140.toInt()).toChar(),
                (CharKeySourceC.seed() xor 0xc160dc9d.toInt()).toChar())
        private val ENCODING_LABEL = StringDecoder2.decodeText("",
                (CharKeySourceD.seed() xor 0x478fadde).toChar(),
                (CharKeySource.seed() xor 0xe2ad92d2.toInt()).toChar())

        /**
         * Created on first access and shared by every instance, so a failure in createKeyStore
         * surfaces on that first access as ApiException.
         */
        private val keyStore: KeyStore by lazy { createKeyStore() }

        /**
         * Returns the same shared instance that the key methods use.
         */
        fun loadKeyStore(): KeyStore = keyStore

        private fun createKeyStore(): KeyStore {
            try {
                val store = KeyStore.getInstance("AndroidKeyStore" + StringDecoder2.decodeText("",
                        (CharKeySource.seed() xor 0xe2ad9208.toInt()).toChar(),
                        (CharKeySource.seed() xor 0xe2ad92d9.toInt()).toChar()))
                // The Android key store must be loaded before use, and it takes no input stream,
                // hence null.
                store.load(null)
                return store
            } catch (e: Exception) {
                // Every load failure is reported as DATA_STORAGE_DECRYPTION_FAILED, whichever
                // operation triggered it.
                throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
            }
        }
    }
}
