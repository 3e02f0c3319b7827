/*
 * Backs the session with an AES-256 CBC key held in the Android keystore, chosen by protection
 * category and usage. authenticate must run first: it initialises the base engine, creates the
 * alias's key if it is absent (StrongBox-backed for HW_PROTECTION), and prepares an AES/CBC/PKCS7
 * cipher. decryptRecord and updateRecord then fill the keys map with per-record keys, which the
 * base class reads through loadKey when computing tags. detectProtection probes the device by
 * creating and deleting a throwaway key, trying StrongBox before the plain keystore.
 */
package com.telmerex.mobile.sdk.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.SparseArray;

import com.telmerex.mobile.sdk.crypto.CryptoException;
import com.telmerex.mobile.sdk.model2.KeystoreUsage;
import com.telmerex.mobile.sdk.model2.SecurityCategory2;

import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;

public class KeyStoreCipher extends KeyStoreBase {
    /**
     * Shared by all instances and loaded lazily by loadKeyStore; isHardwareBacked and deleteKey
     * depend on it already being loaded.
     */
    private static KeyStore keyStore;

    private SecretKey secretKey;

    private Cipher cipher;

    /**
     * Randomized encryption is turned off so that encrypt and decrypt can pass their own IV. The
     * result is whether the new key sits in secure hardware, and any exception yields false. With
     * checkIsStrongBox set, the key exists only for this probe and is deleted again.
     */
    private boolean createKey(String alias, boolean checkIsStrongBox) {
        boolean result = false;

        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            keyGenerator.init(
                    new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setKeySize(256)
                            .setRandomizedEncryptionRequired(false)
                            .build());

            keyGenerator.generateKey();

            result = isHardwareBacked(alias);

            if (checkIsStrongBox)
                deleteKey(alias);
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Same as createKey but requests StrongBox. On a device without StrongBox, key generation
     * throws and this returns false.
     */
    private boolean createStrongBoxKey(String alias, boolean checkIsStrongBox) {
        boolean result = false;

        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            keyGenerator.init(
                    new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setKeySize(256)
                            .setRandomizedEncryptionRequired(false)
                            .setIsStrongBoxBacked(true)
                            .build());

            keyGenerator.generateKey();

            result = isHardwareBacked(alias);

            if (checkIsStrongBox)
                deleteKey(alias);
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * A missing alias or an unreadable KeyInfo turns into a RuntimeException. Both create methods
     * catch it and report false.
     */
    private boolean isHardwareBacked(String alias) {
        try {
            final KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(entry.getSecretKey().getAlgorithm(), "AndroidKeyStore");
            KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(entry.getSecretKey(), KeyInfo.class);
            return keyInfo.isInsideSecureHardware();
        } catch (Exception e) {
            throw new RuntimeException("Invalid key");
        }
    }

    private void loadKeyStore() throws CryptoException {
        if (keyStore == null) {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                // Android keystore takes no input stream, so it is loaded with null.
                keyStore.load(null);
            } catch (Exception e) {
                throw new CryptoException(e);
            }
        }
    }

    SecurityCategory2 detectProtection() throws CryptoException {
        loadKeyStore();

        // StrongBox is tried first so that a device with it reports HW_PROTECTION rather than
        // OS_PROTECTION. The same probe alias is reused and deleted after each attempt.
        if (createStrongBoxKey("TestKey", true))
            return SecurityCategory2.HW_PROTECTION;
        else if (createKey("TestKey", true))
            return SecurityCategory2.OS_PROTECTION;
        else
            throw new CryptoException("Problem detecting Security category");
    }

    private void deleteKey(String alias) throws CryptoException {
        try {
            keyStore.deleteEntry(alias);
        } catch (KeyStoreException e) {
            throw new CryptoException(e);
        }
    }

    /*
     AES Algorithm
     */

    private byte[] encrypt(byte[] data, byte[] iv) throws CryptoException {
        // Reinitialises the shared cipher on every call, so authenticate must have set secretKey
        // and cipher. AES/CBC needs a 16-byte IV.
        try {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    private byte[] decrypt(byte[] data, byte[] iv) throws CryptoException {
        try {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Maps record id to its key bytes; a put for an existing id replaces the old key.
     */
    private SparseArray keys = new SparseArray();

    public KeyStoreCipher() {
        super();
        // Writes the static alias in KeyStoreBase, so it applies to every instance.
        setKeyStoreAlias("KeyStoreSc45");
    }

    /**
     * Stores a fresh 32-byte record key under id and returns it encrypted with the keystore key,
     * using keyType as the IV. PKCS7 adds a whole block to 32 bytes, so the result is 48 bytes.
     */
    @Override
    public byte[] decryptRecord(int id, byte[] keyType) throws CryptoException {
        // Generate a random record key
        final byte[] mRecordKey = randomBytes(32);
        keys.put(id, mRecordKey);

        // Return it encrypted under the keystore key
        return encrypt(mRecordKey, keyType);
    }

    @Override
    public void writeRecord(int id, byte[] keyRecord, byte[] receivedTag, byte[] nk) throws CryptoException {
        throw new CryptoException("Not Implemented");
    }

    /**
     * Inverse of decryptRecord: decrypts encryptedRts with encryptedNu as the IV and stores the
     * plaintext as id's key for later tag computation.
     */
    @Override
    public void updateRecord(int id, byte[] encryptedRts, byte[] encryptedNu) throws CryptoException {
        final byte[] header = decrypt(encryptedRts, encryptedNu);
        keys.put(id, header);
    }

    @Override
    public byte[] encryptRecord(int id, byte[] keyRecord, byte[] tag) throws CryptoException {
        throw new CryptoException("Not Implemented");
    }

    /**
     * Every failure, including the CryptoExceptions raised inside, is rethrown wrapped as "Error
     * initializing".
     */
    @Override
    public void authenticate(SecurityCategory2 protection, KeystoreUsage usage) throws CryptoException {
        try {
            // Runs first so the base-class tag and payload methods have an engine.
            super.initEngine();
            final String alias = aliasFor(protection, usage);
            this.protection = protection;
            loadKeyStore();

            boolean createKeyResult = true;

            // An existing key under the alias is reused; a key is created only when the alias is
            // missing.
            if (!keyStore.containsAlias(alias)) {
                if (protection == SecurityCategory2.HW_PROTECTION)
                    createKeyResult = createStrongBoxKey(alias, false);
                else
                    createKeyResult = createKey(alias, false);
            }

            if (createKeyResult) {
                final KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);

                if (entry != null) {
                    secretKey = entry.getSecretKey();
                    cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                } else {
                    throw new CryptoException("Error during init");
                }
            } else {
                // Generation can leave a key behind even when it reports false, for example one
                // outside secure hardware. Deleting it means the next call tries creation again.
                if (keyStore.containsAlias(alias)) {
                    deleteKey(alias);
                }
                throw new CryptoException("Error during init");
            }
        } catch (Exception e) {
            throw new CryptoException("Error initializing", e);
        }
    }

    /**
     * Both status methods return constants and do not reflect whether authenticate succeeded.
     */
    @Override
    public boolean isAuthenticated() {
        return false;
    }

    @Override
    public boolean isLocked() {
        return true;
    }

    /**
     * Gives each of the four category and usage pairs its own fixed alias, so their keys stay
     * apart. Any other category, including NO_PROTECTION and SW_PROTECTION, throws, which makes
     * authenticate fail.
     */
    private String aliasFor(SecurityCategory2 protection, KeystoreUsage usage) throws CryptoException {
        switch (protection) {
            case OS_PROTECTION:
                switch (usage) {
                    case CORE:
                        return "ACQDE";
                    case READER_PLUGIN:
                        return "SGDKB";
                    default:
                        throw new CryptoException("Error");
                }
            case HW_PROTECTION:
                switch (usage) {
                    case CORE:
                        return "EHZPC";
                    case READER_PLUGIN:
                        return "MTXEJ";
                    default:
                        throw new CryptoException("Error");
                }
            default:
                throw new CryptoException("Error");
        }
    }

    /**
     * Throws on every call, as writeRecord and encryptRecord do.
     */
    @Override
    public byte[] generateKey() throws CryptoException {
        throw new CryptoException("Not Implemented");
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes the stored key. An
     * id that decryptRecord or updateRecord never set throws.
     */
    @Override
    protected byte[] loadKey(int id) throws CryptoException {
        byte[] key = (byte[]) keys.get(id);
        if (key == null)
            throw new CryptoException("Error");

        return key;
    }
}
