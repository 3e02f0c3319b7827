/*
 * Holds AES state for two separate groups of operations. The first group uses a 16-byte data key
 * for raw ECB and CBC without padding, plus a CmacEngine keyed through initCmac. In this group
 * deriveSessionKeys must run before initSession, so the session keys exist before CMAC and the
 * data key are set from them. The second group is a pair of PKCS5-padded CBC ciphers; their key
 * and IV fields come from initialize or from the latest encryptWithKey or decryptWithKey call, and
 * only this pair is guarded by the lock. SHA-256 and random bytes are independent helpers.
 */
package com.telmerex.mobile.sdk.crypto2;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES helper for ECB, CBC, CMAC and SHA-256 operations

public final class AesCryptoEngine {

    /**
     * Fill value used when wiping the session key arrays.
     */
    static final byte EMPTY_BYTE = 0;

    /**
     * AES block length in bytes, shared with CmacEngine for its chain and subkey sizes.
     */
    static final int AES_BLOCK_COUNT = 16;

    /**
     * Set only by deriveSessionKeys. initSession uses sessionKeyEnc as the CMAC key and
     * sessionKeyMac as the data key.
     */
    private byte[] sessionKeyEnc;
    private byte[] sessionKeyMac;
    private byte[] iv;
    /**
     * Guards the padded ciphers and the keySpec and ivSpec fields they are initialized from; the
     * ECB, CBC and CMAC paths do not take it.
     */
    private final Object lock;
    /**
     * Both NoPadding ciphers are re-initialized on every call with dataKey, so they carry no state
     * from one call to the next.
     */
    private Cipher ecbCipher;
    private Cipher cbcCipher;
    private MessageDigest digest;
    private CmacEngine cmac;
    /**
     * Kept initialized with keySpec and ivSpec. Because doFinal returns a Cipher to its last init,
     * repeated padded calls reuse the same key and IV.
     */
    private Cipher encryptCipher;
    private Cipher decryptCipher;
    private byte[] keyBytes;
    private IvParameterSpec ivSpec;
    private IvParameterSpec cmacIvSpec;
    /**
     * Key for encryptBlock, encryptCbc and decryptCbc. It stays null until setDataKey runs, and
     * those methods throw "No such key" until then.
     */
    private SecretKeySpec dataKey;
    private SecretKeySpec cmacKeySpec;
    private SecretKeySpec keySpec;


    /**
     * Creates every cipher, the digest and the CMAC engine up front, so later calls only need to
     * init them; any provider failure surfaces as CryptoException.
     */
    public AesCryptoEngine() throws CryptoException {
        lock = new Object();
        cmacIvSpec = null;
        dataKey = null;
        cmacKeySpec = null;
        try {
            ecbCipher = Cipher.getInstance("AES/ECB/NoPadding");
            cbcCipher = Cipher.getInstance("AES/CBC/NoPadding");
            cmac = new CmacEngine();
            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            digest = MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Error during Crypto Lib init", e);
        } catch (Exception e) {
            throw new CryptoException("Error during Crypto Lib init", e);
        }
    }

    /**
     * Clones the inputs so later changes to the caller's arrays do not reach the stored key and
     * IV, then inits both padded ciphers. The key must be a valid AES length (16, 24 or 32 bytes)
     * and the IV 16 bytes, or cipher init fails and this throws CryptoException.
     */
    public void initialize(byte[] keyIv, byte[] encKey) throws CryptoException {
        iv = keyIv.clone();
        keyBytes = encKey.clone();
        try {
            keySpec = new SecretKeySpec(keyBytes, "AES");
            ivSpec = new IvParameterSpec(iv);
            initDecryptor();
            initEncryptor();

        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Zeroes the derived session key arrays in place, and the references remain. SecretKeySpec
     * copies its key bytes, so dataKey and the CMAC key built earlier from these arrays are not
     * cleared by this.
     */
    public void wipeSessionKeys() {
        if (sessionKeyEnc != null) {
            Arrays.fill(sessionKeyEnc, EMPTY_BYTE);
        }

        if (sessionKeyMac != null) {
            Arrays.fill(sessionKeyMac, EMPTY_BYTE);
        }
    }

    /**
     * Resets first so that no earlier partial input can mix into this hash; the result is always
     * 32 bytes.
     */
    public final byte[] sha256(final byte[] data) throws CryptoException {
        if (data == null) {
            throw new CryptoException("Data must not be null");
        }
        digest.reset();
        return digest.digest(data);
    }

    // AES Cryptographic primitives
    public final byte[] encryptBlock(final byte[] plain) throws CryptoException {
        byte[] ret;

        if (dataKey == null) {
            throw new CryptoException("No such key");
        } else if (ecbCipher == null) {
            throw new CryptoException("ECB Algorithm not ready");
        }

        try {
            // The length is checked before init. For example, 32 bytes passes and yields two
            // separately encrypted blocks, 20 bytes fails as unaligned, and 0 fails the
            // minimum-size check.
            validateInput(CryptoAlgorithm.eAlgo_AES128, plain.length);
            ecbCipher.init(Cipher.ENCRYPT_MODE, dataKey);
            ret = ecbCipher.doFinal(plain);
        } catch (InvalidKeyException e) {
            throw new CryptoException("Invalid key", e);
        } catch (IllegalBlockSizeException e) {
            throw new CryptoException("Wrong Block size", e);
        } catch (BadPaddingException e) {
            throw new CryptoException("Wrong or missing padding", e);
        } catch (IllegalStateException e) {
            throw new CryptoException("Wrong state, not initialized for encryption or decryption",
                                      e);
        } catch (Exception e) {
            throw new CryptoException("Crypto Lib Error", e);
        }
        return ret;
    }

    /**
     * CBC without padding under dataKey, with a caller IV that must be 16 bytes. Output length
     * equals input length, e.g. 48 bytes in gives 48 bytes out.
     */
    public final byte[] encryptCbc(final byte[] plain, final byte[] addIv) throws CryptoException {
        byte[] ret;
        if (dataKey == null) {
            throw new CryptoException("No such key");
        } else if (cbcCipher == null) {
            throw new CryptoException("CBC Algorithm not ready");
        }

        try {
            validateInput(CryptoAlgorithm.eAlgo_AES128, plain.length);
            IvParameterSpec cbcIvSpec = new IvParameterSpec(addIv);
            cbcCipher.init(Cipher.ENCRYPT_MODE, dataKey, cbcIvSpec);
            ret = cbcCipher.doFinal(plain);
        } catch (InvalidKeyException e) {
            throw new CryptoException("Invalid key", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new CryptoException("Wrong IV", e);
        } catch (IllegalBlockSizeException e) {
            throw new CryptoException("Wrong Block size", e);
        } catch (BadPaddingException e) {
            throw new CryptoException("Wrong or missing padding", e);
        }
        return ret;
    }

    /**
     * Inverse of encryptCbc for the same dataKey and IV. No padding is removed, so the result has
     * the input's length.
     */
    public final byte[] decryptCbc(final byte[] cipher, final byte[] addIv)
    throws CryptoException {
        byte[] ret;

        if (dataKey == null) {
            throw new CryptoException("No such key");
        } else if (cbcCipher == null) {
            throw new CryptoException("CBC Algorithm not ready");
        }

        try {
            validateInput(CryptoAlgorithm.eAlgo_AES128, cipher.length);
            IvParameterSpec cbcIvSpec = new IvParameterSpec(addIv);
            cbcCipher.init(Cipher.DECRYPT_MODE, dataKey, cbcIvSpec);
            ret = cbcCipher.doFinal(cipher);
        } catch (InvalidKeyException e) {
            throw new CryptoException("Invalid key", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new CryptoException("Wrong IV", e);
        } catch (IllegalBlockSizeException e) {
            throw new CryptoException("Wrong block size", e);
        } catch (BadPaddingException e) {
            throw new CryptoException("Wrong or missing padding", e);
        } catch (Exception e) {
            throw new CryptoException("Crypt Lib Error", e);
        }
        return ret;
    }

    /**
     * The key must be exactly 16 bytes. With a null IV the CMAC chain starts from a zero block;
     * otherwise the IV is the starting chain. The key spec is kept so cmacUpdateWithIv can restart
     * with it, and re-initializing drops any bytes buffered by earlier updates.
     */
    public void initCmac(final byte[] cmacAddKey, final byte[] iVal) throws CryptoException {

        if (cmac == null) {
            throw new CryptoException("CMAC engine not ready");
        }

        if (cmacAddKey.length != 16) {
            throw new CryptoException("Wrong key length");
        }

        try {
            cmacKeySpec = new SecretKeySpec(cmacAddKey, "AES");
            if (iVal != null) {
                cmacIvSpec = new IvParameterSpec(iVal);
            } else {
                cmacIvSpec = null;
            }

            initCmacEngine(cmacKeySpec, cmacIvSpec);
        } catch (IllegalArgumentException | InvalidKeyException e) {
            throw new CryptoException("Wrong key", e);
        } catch (Exception e) {
            throw new CryptoException("Crypto Lib Error", e);
        }
    }

    public void cmacUpdate(final byte[] data, final int len) throws CryptoException {
        if (cmac == null) {
            throw new CryptoException("CMAC engine not ready");
        }
        try {
            // Copies the first len bytes and feeds them to the CMAC. A len of 0 feeds an empty
            // array. A len larger than data, or a negative len, raises an array error that is
            // reported as CryptoException.
            byte[] buffer = new byte[len];
            if (len > 0) {
                System.arraycopy(data, 0, buffer, 0, len);
            }
            cmac.update(buffer);
        } catch (Exception e) {
            throw new CryptoException("Crypto Lib Error", e);
        }
    }

    /**
     * Restarts the CMAC with the key stored by initCmac and with dataIv as the new chain, then
     * feeds usedBits bytes through cmacUpdate as a byte count. initCmac must have run first so
     * cmacKeySpec is set, and anything buffered before this call is dropped.
     */
    public void cmacUpdateWithIv(final byte[] infoApdu, int usedBits, byte[] dataIv)
    throws CryptoException {
        if (cmac == null) {
            throw new CryptoException("CMAC engine not ready");
        }

        try {
            IvParameterSpec iv = new IvParameterSpec(dataIv);
            initCmacEngine(cmacKeySpec, iv);

            cmacUpdate(infoApdu, usedBits);
        } catch (Exception e) {
            throw new CryptoException("Crypto Lib Error", e);
        }
    }

    /**
     * Returns the 16-byte tag for everything fed since the last init and resets the buffered
     * length.
     */
    public byte[] computeCmac() throws CryptoException {

        if (cmac == null) {
            throw new CryptoException("CMAC engine not ready");
        } else {
            try {
                return cmac.finish();
            } catch (Exception e) {
                throw new CryptoException("Crypto Lib Error", e);
            }
        }
    }

    /**
     * Fills a fresh array from a new SecureRandom. Zero is rejected, and a negative length throws
     * NegativeArraySizeException at allocation, before the try.
     */
    public static byte[] randomBytes(int length) throws CryptoException {

        if (length == 0) {
            throw new CryptoException("Wrong length");
        }

        byte[] buffer = new byte[length];
        SecureRandom rand;

        try {
            rand = new SecureRandom();
            rand.nextBytes(buffer);
        } catch (Exception e) {
            throw new CryptoException("Error during random generator", e);
        }

        return buffer;
    }

    /**
     * Must follow deriveSessionKeys; before that, both session keys are null and this call fails.
     * readerRand becomes the CMAC starting chain.
     */
    public void initSession(byte[] readerRand) throws CryptoException {
        initCmac(sessionKeyEnc, readerRand);
        setDataKey(sessionKeyMac);
    }

    public void deriveSessionKeys(final byte[] readerRand, final byte[] phoneRand,
                                  final byte[] decArray, final byte[] authArray)
    throws CryptoException {
        // XORs the first 16 bytes of both random values, so each must hold at least 16 bytes; for
        // example, 0x0F and 0xF0 at the same position give 0xFF.
        byte[] temp = new byte[16];
        for (int i = 0; i < 16; i++) {
            temp[i] = (byte) (readerRand[i] ^ phoneRand[i]);
        }
        byte[] masterSecret = temp;

        try {
            // set masterSecret as data key and encrypt the given blocks to derive the session keys
            setDataKey(masterSecret);
            // Leaves dataKey set to the master secret until initSession replaces it. decArray and
            // authArray must each be block-aligned and at least 16 bytes. A 32-byte input passes
            // here and gives a 32-byte key, which then fails the 16-byte checks in initCmac and
            // setDataKey.
            sessionKeyEnc = encryptBlock(decArray);
            sessionKeyMac = encryptBlock(authArray);
        } catch (CryptoException e) {
            throw new CryptoException("Error while generating session keys", e);
        }
    }

    /**
     * Re-keys the padded decryptor with the given key and IV, decrypts, and strips the PKCS5
     * padding. The new key and IV stay in effect for later decryptPadded calls. The fields are
     * shared with the encryptor, which picks them up at its next re-init.
     */
    public byte[] decryptWithKey(final byte[] msg, final byte[] key, final byte[] ivec)
    throws CryptoException {
        byte[] result;

        synchronized (lock) {
            try {
                ivSpec = new IvParameterSpec(ivec);
                keySpec = new SecretKeySpec(key, "AES");
                initDecryptor();
                result = decryptCipher.doFinal(msg);
            } catch (Exception e) {
                try {
                    initDecryptor();
                    throw new CryptoException(e);
                } catch (Exception ex) {
                    throw new CryptoException(e);
                }
            }
        }

        return result;
    }

    /**
     * Uses whatever key and IV the decryptor was last inited with, from initialize or
     * decryptWithKey.
     */
    public byte[] decryptPadded(final byte[] data) throws CryptoException {
        byte[] result = null;

        synchronized (lock) {
            try {
                result = decryptCipher.doFinal(data);
            } catch (Exception e) {
                try {
                    initDecryptor();
                    throw new CryptoException(e);
                } catch (Exception ex) {
                    throw new CryptoException(e);
                }
            }
        }

        return result;
    }

    /**
     * Same pattern as decryptPadded, using the encryptor's current key and IV.
     */
    public byte[] encryptPadded(final byte[] data) throws CryptoException {
        byte[] result = null;

        synchronized (lock) {
            try {
                result = encryptCipher.doFinal(data);
            } catch (Exception e) {
                try {
                    initEncryptor();
                    throw new CryptoException(e);
                } catch (Exception ex) {
                    throw new CryptoException(e);
                }
            }
        }

        return result;
    }

    /**
     * Mirror of decryptWithKey for the encryptor; the given key and IV stay in effect for later
     * encryptPadded calls.
     */
    public byte[] encryptWithKey(final byte[] msg, final byte[] key, final byte[] ivec)
    throws CryptoException {
        byte[] result;

        synchronized (lock) {
            try {
                ivSpec = new IvParameterSpec(ivec);
                keySpec = new SecretKeySpec(key, "AES");
                initEncryptor();
                result = encryptCipher.doFinal(msg);
            } catch (Exception e) {
                try {
                    initEncryptor();
                    throw new CryptoException(e);
                } catch (Exception ex) {
                    throw new CryptoException(e);
                }
            }
        }

        return result;
    }

    public void setDataKey(byte[] dataKeyVal) throws CryptoException {
        // Accepting only 16-byte keys keeps every ECB, CBC and CMAC-data path at AES-128.
        if (dataKeyVal.length != 16) {
            throw new CryptoException("Wrong key length");
        }

        try {
            dataKey = new SecretKeySpec(dataKeyVal, "AES");
        } catch (IllegalArgumentException e) {
            throw new CryptoException("Wrong key", e);
        } catch (Exception e) {
            throw new CryptoException("Crypto Lib Error", e);
        }
    }

    /**
     * XORs b into a in place and returns a itself. Unequal or non-16 lengths return an empty array
     * and leave a unchanged. For example, 0x3C XOR 0x0F gives 0x33 at that position.
     */
    static byte[] xorBlocks(final byte[] a, final byte[] b) {
        if (a.length != b.length) {
            return new byte[0];
        }
        if (a.length != 16) {
            return new byte[0];
        }

        a[0] = (byte) (a[0] ^ b[0]);
        a[1] = (byte) (a[1] ^ b[1]);
        a[2] = (byte) (a[2] ^ b[2]);
        a[3] = (byte) (a[3] ^ b[3]);
        a[4] = (byte) (a[4] ^ b[4]);
        a[5] = (byte) (a[5] ^ b[5]);
        a[6] = (byte) (a[6] ^ b[6]);
        a[7] = (byte) (a[7] ^ b[7]);
        a[8] = (byte) (a[8] ^ b[8]);
        a[9] = (byte) (a[9] ^ b[9]);
        a[10] = (byte) (a[10] ^ b[10]);
        a[11] = (byte) (a[11] ^ b[11]);
        a[12] = (byte) (a[12] ^ b[12]);
        a[13] = (byte) (a[13] ^ b[13]);
        a[14] = (byte) (a[14] ^ b[14]);
        a[15] = (byte) (a[15] ^ b[15]);
        return a;
    }

    private void validateInput(CryptoAlgorithm algo, int inLen) throws CryptoException {
        // only permit AES 128
        if (algo != CryptoAlgorithm.eAlgo_AES128) {
            throw new CryptoException("Not supported Algorithm");
        }

        // block size is 16,
        if ((inLen & 0xF) != 0) {
            throw new CryptoException("Data is not block aligned");
        }

        // input data is at least as large as the minimum block size, e.g. 16 Byte
        if (inLen < 16) {
            throw new CryptoException("Be at least as large as the minimum block size");
        }
    }

    /**
     * Both padded-cipher init helpers read keySpec and ivSpec at call time, so they use whatever
     * those fields hold then.
     */
    private void initDecryptor() throws InvalidAlgorithmParameterException, InvalidKeyException {
        decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
    }

    private void initEncryptor() throws InvalidAlgorithmParameterException, InvalidKeyException {
        encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
    }

    private void initCmacEngine(SecretKeySpec dataKeySpec, IvParameterSpec iv)
    throws InvalidAlgorithmParameterException, InvalidKeyException {
        cmac.initialize(dataKeySpec, iv);
    }
}
