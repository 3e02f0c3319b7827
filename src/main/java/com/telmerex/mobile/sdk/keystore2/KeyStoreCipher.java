/*
 * Backs the base class with the Android Keystore and an in-memory table of per-id key blobs.
 * authenticate maps the protection level and usage to an alias, creates a 256-bit AES/CBC key
 * under it when absent (StrongBox-backed for hardware protection), and keeps that key and a
 * Cipher. transformData makes a random 32-byte blob for an id and returns it encrypted under the
 * keystore key; setKey decrypts such a blob back into the table; getKeyBytes hands blobs to the
 * base class key derivation. authenticate must run before transformData or setKey, since the
 * cipher and key are set only there.
 */
package com.telmerex.mobile.sdk.keystore2;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.util.SparseArray;

import com.telmerex.mobile.sdk.channel.SecureChannelException;
import com.telmerex.mobile.sdk.model2.KeystoreUsage;
import com.telmerex.mobile.sdk.model2.SecurityCategory2;

import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;

public class KeyStoreCipher extends BaseKeyStoreCipher {
    /**
     * Static and shared by all instances; stays null until loadKeyStore loads it.
     */
    private static KeyStore keyStore;
    /**
     * Maps an int id to its key bytes; it exists only in memory, so entries are lost with the
     * instance.
     */
    private SparseArray keyBlobs;
    private Cipher cipher;
    private SecretKey secretKey;

    public KeyStoreCipher() {
        this.keyBlobs = new SparseArray();

        // Overwrites the static tag, so constructing any instance changes it for all of them.
        setKeyStoreTag("KeyStoreSc45");
    }

    // Generates an AES key and reports whether it is held in secure hardware.
    private boolean createKey(String alias, boolean deleteAfter) {
        // Stays false unless generation succeeds and the key is reported as held in secure
        // hardware; every exception, including the RuntimeException from isKeyInSecureHardware, is
        // swallowed and leaves false.
        boolean keyInSecureHardware = false;
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // Purpose 3 is encrypt plus decrypt; disabling randomized encryption lets encrypt
            // supply its own IV, which the keystore would otherwise refuse.
            keyGenerator.init(new KeyGenParameterSpec.Builder(alias, 3).setEncryptionPaddings("PKCS7Padding")
                    .setBlockModes("CBC").setKeySize(256).setRandomizedEncryptionRequired(false).build());

            keyGenerator.generateKey();
            keyInSecureHardware = this.isKeyInSecureHardware(alias);

            // authenticate passes false, so the generated key stays in the keystore under the
            // alias.
            if (deleteAfter) {
                this.deleteKey(alias);
            }
        } catch (Exception ignored) {
        }

        return keyInSecureHardware;
    }

    private void loadKeyStore() throws SecureChannelException {
        // The keystore is loaded once per process and then reused by every instance.
        if (KeyStoreCipher.keyStore != null) {
            return;
        }

        // AndroidKeyStore has to be loaded with a null parameter before aliases can be queried,
        // read or deleted.
        try {
            (KeyStoreCipher.keyStore = KeyStore.getInstance("AndroidKeyStore")).load(null);
        } catch (Exception ex) {
            throw new SecureChannelException(ex);
        }
    }

    @Override
    public byte[] getStatus() throws SecureChannelException {
        throw new SecureChannelException("Not Implemented");
    }

    private boolean isKeyInSecureHardware(String alias) {
        try {
            // An unknown alias gives a null entry, so the next line fails and the failure surfaces
            // as the RuntimeException below.
            KeyStore.SecretKeyEntry keyStoreEntry = (KeyStore.SecretKeyEntry) KeyStoreCipher.keyStore.getEntry(alias, null);
            return ((KeyInfo) SecretKeyFactory.getInstance(keyStoreEntry.getSecretKey().getAlgorithm(), "AndroidKeyStore").getKeySpec(keyStoreEntry.getSecretKey(), KeyInfo.class)).isInsideSecureHardware();
        } catch (Exception e) {
            throw new RuntimeException("Invalid key");
        }
    }

    private void deleteKey(String alias) throws SecureChannelException {
        try {
            KeyStoreCipher.keyStore.deleteEntry(alias);
        } catch (KeyStoreException ex) {
            throw new SecureChannelException(ex);
        }
    }

    // Same as createKey, but requests a StrongBox-backed key.
    private boolean createStrongBoxKey(String alias, boolean deleteAfter) {
        // Same contract as createKey, so any failure to get a StrongBox-backed key also ends in
        // false.
        boolean keyInSecureHardware = false;
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder(alias, 3).setEncryptionPaddings("PKCS7Padding")
                    .setBlockModes("CBC").setKeySize(256).setRandomizedEncryptionRequired(false)
                    .setIsStrongBoxBacked(true).build());

            keyGenerator.generateKey();
            keyInSecureHardware = this.isKeyInSecureHardware(alias);

            if (deleteAfter) {
                this.deleteKey(alias);
            }
        } catch (Exception ignored) {
        }

        return keyInSecureHardware;
    }

    private byte[] decrypt(byte[] data, byte[] iv) throws SecureChannelException {
        try {
            // Mode 2 is Cipher.DECRYPT_MODE; the shared cipher is re-initialised on every call,
            // and a wrong key or IV usually fails the padding check and is wrapped.
            this.cipher.init(2, this.secretKey, new IvParameterSpec(iv));
            return this.cipher.doFinal(data);
        } catch (Exception ex) {
            throw new SecureChannelException(ex);
        }
    }

    @Override
    public byte[] transformData(int id, byte[] iv) throws SecureChannelException {
        // Each call makes a new 32-byte blob, replacing any blob already stored for the same id.
        byte[] randomBytes = this.randomBytes(32);

        this.keyBlobs.put(id, randomBytes);

        // PKCS7 adds a full block to 32 bytes of input, so the returned ciphertext is 48 bytes.
        return this.encrypt(randomBytes, iv);
    }

    @Override
    public void authenticate(SecurityCategory2 protectionLevel, KeystoreUsage keystoreUsage) throws SecureChannelException {
        try {
            super.initEngine();

            // Unmapped level and usage pairs throw here, before any keystore work.
            String alias = this.resolveAlias(protectionLevel, keystoreUsage);
            this.protectionLevel = protectionLevel;

            this.loadKeyStore();

            // An existing alias is reused as is; otherwise HW_PROTECTION asks for a StrongBox key
            // and every other level for a plain keystore key, and a false result is treated as
            // failure.
            if (!KeyStoreCipher.keyStore.containsAlias(alias) && (protectionLevel == SecurityCategory2.HW_PROTECTION ? !this.createStrongBoxKey(alias, false) : !this.createKey(alias, false))) {
                // A key may have been generated but not be held in secure hardware; deleting it
                // lets a later call try creation again.
                if (KeyStoreCipher.keyStore.containsAlias(alias)) {
                    this.deleteKey(alias);
                }
                throw new SecureChannelException("Error during init");
            }

            KeyStore.SecretKeyEntry keyStoreEntry = (KeyStore.SecretKeyEntry) KeyStoreCipher.keyStore.getEntry(alias, null);
            if (keyStoreEntry == null) {
                throw new SecureChannelException("Error during init");
            }

            this.secretKey = keyStoreEntry.getSecretKey();

            // Encrypt and decrypt share this one instance; the transformation matches the block
            // mode and padding fixed when the key was generated.
            this.cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (Exception ex) {
            // Every failure, including the specific messages above, reaches the caller as this
            // message with the original exception as its cause.
            throw new SecureChannelException("Error initializing", ex);
        }
    }

    private byte[] encrypt(byte[] data, byte[] iv) throws SecureChannelException {
        try {
            // Mode 1 is Cipher.ENCRYPT_MODE.
            this.cipher.init(1, this.secretKey, new IvParameterSpec(iv));
            return this.cipher.doFinal(data);
        } catch (Exception ex) {
            throw new SecureChannelException(ex);
        }
    }

    @Override
    public byte[] computeMac(int id, byte[] data, byte[] mac) throws SecureChannelException {
        throw new SecureChannelException("Not Implemented");
    }

    /**
     * Gives each of the four protection level and usage pairs its own alias, so a key made for one
     * pair is never used for another.
     */
    private String resolveAlias(SecurityCategory2 securityCategory2, KeystoreUsage keystoreUsage) throws SecureChannelException {
        switch (securityCategory2) {
            case OS_PROTECTION: {
                switch (keystoreUsage) {
                    case CORE: {
                        return "ACQDE";
                    }
                    case READER_PLUGIN: {
                        return "SGDKB";
                    }
                    default: {
                        throw new SecureChannelException("Error");
                    }
                }
            }
            case HW_PROTECTION: {
                switch (keystoreUsage) {
                    case CORE: {
                        return "EHZPC";
                    }
                    case READER_PLUGIN: {
                        return "MTXEJ";
                    }
                    default: {
                        throw new SecureChannelException("Error");
                    }
                }
            }
            default: {
                throw new SecureChannelException("Error");
            }
        }
    }

    @Override
    protected byte[] getKeyBytes(int id) throws SecureChannelException {
        // An id that was never set by transformData or setKey has no entry, so setFile and
        // deleteFile fail for it here.
        byte[] keyBytes = (byte[]) this.keyBlobs.get(id);
        if (keyBytes == null) {
            throw new SecureChannelException("Error");
        }

        return keyBytes;
    }

    @Override
    public void setKeyWithSignature(int id, byte[] key, byte[] iv, byte[] signature) throws SecureChannelException {
        throw new SecureChannelException("Not Implemented");
    }

    @Override
    public void setKey(int id, byte[] encryptedKey, byte[] iv) throws SecureChannelException {
        // Decrypting a transformData result with the same IV restores the original 32 bytes, which
        // then replace any entry for that id.
        byte[] decrypted = this.decrypt(encryptedKey, iv);
        this.keyBlobs.put(id, decrypted);
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public boolean isLocked() {
        return true;
    }
}
