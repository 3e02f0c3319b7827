/*
 * Software keystore for the NO_PROTECTION and SW_PROTECTION categories, for CORE and READER_PLUGIN
 * usage. authenticate must be called first: it checks both values and creates one shared
 * AesCryptoEngine. Each key operation first turns a caller-supplied 32-byte key into a working
 * key. transformKey picks a derivation by protection level, and the derivation picks a fixed table
 * by usage and id. It then XORs every key byte with one table byte. setKeyWithSignature runs the
 * engine's decryptWithKey with that key and caches the output under the id. computeMac caches 32
 * random bytes under the id and returns them run through encryptWithKey. getKeyBytes reads the
 * cache back.
 */
package com.telmerex.mobile.sdk.keystore2;

import android.util.SparseArray;

import com.telmerex.mobile.sdk.crypto2.AesCryptoEngine;
import com.telmerex.mobile.sdk.crypto2.CryptoException;
import com.telmerex.mobile.sdk.model2.KeystoreUsage;
import com.telmerex.mobile.sdk.model2.SecurityCategory2;
import com.telmerex.mobile.sdk.channel.SecureChannelException;

public class KeyStoreSw extends BaseKeyStoreCipher {
    /**
     * Shared by every id; created anew on each authenticate call and used by both block helpers.
     */
    private AesCryptoEngine cipher;
    /**
     * Selects the set of ids and tables the derivations accept; authenticate restricts it to CORE
     * or READER_PLUGIN.
     */
    private KeystoreUsage usage;
    /**
     * Id to bytes, filled by both setKeyWithSignature and computeMac; a later call for the same id
     * overwrites the earlier entry.
     */
    private SparseArray keyCache = new SparseArray();

    public KeyStoreSw() {
        setKeyStoreTag("KeyStoreSc23");
    }

    /**
     * Passes its three arguments straight to the engine's encryptWithKey, turning a
     * CryptoException into a SecureChannelException; computeMac is its only caller.
     */
    private byte[] decryptBlock(byte[] bArr, byte[] bArr2, byte[] bArr3) throws SecureChannelException {
        try {
            return this.cipher.encryptWithKey(bArr, bArr2, bArr3);
        } catch (CryptoException e) {
            throw new SecureChannelException(e);
        }
    }

    /**
     * Used when the protection level is NO_PROTECTION. CORE ids 1 to 7 use round A with tables A
     * to G. READER_PLUGIN ids 10 and 11 use round B with tables H and I. Every other combination
     * throws "Error". The key array is changed in place.
     */
    private byte[] deriveCoreKey(int i, byte[] bArr) throws SecureChannelException {
        byte[] bArr2;
        KeystoreUsage keystoreUsage = this.usage;
        if (keystoreUsage == KeystoreUsage.CORE) {
            switch (i) {
                case 1:
                    bArr2 = KeyTablesF.keyTableA;
                    return whitenKeyRoundA(bArr, bArr2);
                case 2:
                    bArr2 = KeyTablesF.keyTableB;
                    return whitenKeyRoundA(bArr, bArr2);
                case 3:
                    bArr2 = KeyTablesF.keyTableC;
                    return whitenKeyRoundA(bArr, bArr2);
                case 4:
                    bArr2 = KeyTablesF.keyTableD;
                    return whitenKeyRoundA(bArr, bArr2);
                case 5:
                    bArr2 = KeyTablesF.keyTableE;
                    return whitenKeyRoundA(bArr, bArr2);
                case 6:
                    bArr2 = KeyTablesF.keyTableF;
                    return whitenKeyRoundA(bArr, bArr2);
                case 7:
                    bArr2 = KeyTablesF.keyTableG;
                    return whitenKeyRoundA(bArr, bArr2);
                default:
                    throw new SecureChannelException("Error");
            }
        } else if (keystoreUsage == KeystoreUsage.READER_PLUGIN) {
            if (i != 10) {
                if (i == 11) {
                    bArr2 = KeyTablesF.keyTableI;
                    return whitenKeyRoundB(bArr, bArr2);
                }
                throw new SecureChannelException("Error");
            }
            bArr2 = KeyTablesF.keyTableH;
            return whitenKeyRoundB(bArr, bArr2);
        } else {
            throw new SecureChannelException("Error");
        }
    }

    /**
     * Used when the protection level is SW_PROTECTION, with the same id ranges as deriveCoreKey.
     * CORE uses round C with tables J to P, and READER_PLUGIN uses round D with tables Q and R.
     */
    private byte[] deriveProtectedKey(int i, byte[] bArr) throws SecureChannelException {
        byte[] bArr2;
        KeystoreUsage keystoreUsage = this.usage;
        if (keystoreUsage == KeystoreUsage.CORE) {
            switch (i) {
                case 1:
                    bArr2 = KeyTablesF.keyTableJ;
                    return whitenKeyRoundC(bArr, bArr2);
                case 2:
                    bArr2 = KeyTablesF.keyTableK;
                    return whitenKeyRoundC(bArr, bArr2);
                case 3:
                    bArr2 = KeyTablesF.keyTableL;
                    return whitenKeyRoundC(bArr, bArr2);
                case 4:
                    bArr2 = KeyTablesF.keyTableM;
                    return whitenKeyRoundC(bArr, bArr2);
                case 5:
                    bArr2 = KeyTablesF.keyTableN;
                    return whitenKeyRoundC(bArr, bArr2);
                case 6:
                    bArr2 = KeyTablesF.keyTableO;
                    return whitenKeyRoundC(bArr, bArr2);
                case 7:
                    bArr2 = KeyTablesF.keyTableP;
                    return whitenKeyRoundC(bArr, bArr2);
                default:
                    throw new SecureChannelException("Error");
            }
        } else if (keystoreUsage == KeystoreUsage.READER_PLUGIN) {
            if (i != 10) {
                if (i == 11) {
                    bArr2 = KeyTablesF.keyTableR;
                    return whitenKeyRoundD(bArr, bArr2);
                }
                throw new SecureChannelException("Error");
            }
            bArr2 = KeyTablesF.keyTableQ;
            return whitenKeyRoundD(bArr, bArr2);
        } else {
            throw new SecureChannelException("Error");
        }
    }

    /**
     * Passes its arguments straight to the engine's decryptWithKey; setKeyWithSignature is its
     * only caller.
     */
    private byte[] encryptBlock(byte[] bArr, byte[] bArr2, byte[] bArr3) throws SecureChannelException {
        try {
            return this.cipher.decryptWithKey(bArr, bArr2, bArr3);
        } catch (CryptoException e) {
            throw new SecureChannelException(e);
        }
    }

    /**
     * Any protection level other than the two accepted by authenticate, for example when
     * authenticate has not run, throws "Error".
     */
    private byte[] transformKey(int i, byte[] bArr) throws SecureChannelException {
        SecurityCategory2 securityCategory2 = this.protectionLevel;
        if (securityCategory2 == SecurityCategory2.NO_PROTECTION) {
            return deriveCoreKey(i, bArr);
        }
        if (securityCategory2 == SecurityCategory2.SW_PROTECTION) {
            return deriveProtectedKey(i, bArr);
        }
        throw new SecureChannelException("Error");
    }

    /**
     * Each of the 32 key bytes is XORed with exactly one table byte, and each table byte is used
     * once. Running the same round twice with the same table therefore restores the original key.
     * For example, with key[1] = 0x0F and table[29] = 0x05, byte 1 becomes 0x0A. There is no
     * length check. An array shorter than 32 bytes throws ArrayIndexOutOfBoundsException, which is
     * not wrapped in SecureChannelException.
     */
    private byte[] whitenKeyRoundA(byte[] bArr, byte[] bArr2) {
        bArr[1] = (byte) (bArr[1] ^ bArr2[29]);
        bArr[25] = (byte) (bArr[25] ^ bArr2[11]);
        bArr[17] = (byte) (bArr[17] ^ bArr2[5]);
        bArr[23] = (byte) (bArr[23] ^ bArr2[31]);
        bArr[14] = (byte) (bArr[14] ^ bArr2[6]);
        bArr[18] = (byte) (bArr[18] ^ bArr2[3]);
        bArr[6] = (byte) (bArr[6] ^ bArr2[21]);
        bArr[27] = (byte) (bArr[27] ^ bArr2[30]);
        bArr[15] = (byte) (bArr[15] ^ bArr2[15]);
        bArr[12] = (byte) (bArr[12] ^ bArr2[24]);
        bArr[31] = (byte) (bArr[31] ^ bArr2[26]);
        bArr[26] = (byte) (bArr[26] ^ bArr2[27]);
        bArr[7] = (byte) (bArr[7] ^ bArr2[9]);
        bArr[22] = (byte) (bArr[22] ^ bArr2[23]);
        bArr[4] = (byte) (bArr[4] ^ bArr2[10]);
        bArr[24] = (byte) (bArr[24] ^ bArr2[2]);
        bArr[20] = (byte) (bArr[20] ^ bArr2[7]);
        bArr[21] = (byte) (bArr[21] ^ bArr2[1]);
        bArr[2] = (byte) (bArr[2] ^ bArr2[14]);
        bArr[16] = (byte) (bArr[16] ^ bArr2[0]);
        bArr[28] = (byte) (bArr[28] ^ bArr2[16]);
        bArr[10] = (byte) (bArr[10] ^ bArr2[17]);
        bArr[11] = (byte) (bArr[11] ^ bArr2[25]);
        bArr[3] = (byte) (bArr[3] ^ bArr2[13]);
        bArr[5] = (byte) (bArr[5] ^ bArr2[18]);
        bArr[9] = (byte) (bArr[9] ^ bArr2[8]);
        bArr[29] = (byte) (bArr[29] ^ bArr2[20]);
        bArr[8] = (byte) (bArr[8] ^ bArr2[12]);
        bArr[19] = (byte) (bArr[19] ^ bArr2[4]);
        bArr[13] = (byte) (bArr[13] ^ bArr2[22]);
        bArr[0] = (byte) (bArr[0] ^ bArr2[19]);
        bArr[30] = (byte) (bArr[30] ^ bArr2[28]);
        return bArr;
    }

    /**
     * Same one-to-one XOR pattern and 32-byte requirement as round A, with a different pairing of
     * key and table positions.
     */
    private byte[] whitenKeyRoundB(byte[] bArr, byte[] bArr2) {
        bArr[30] = (byte) (bArr[30] ^ bArr2[29]);
        bArr[25] = (byte) (bArr[25] ^ bArr2[27]);
        bArr[26] = (byte) (bArr[26] ^ bArr2[7]);
        bArr[19] = (byte) (bArr[19] ^ bArr2[4]);
        bArr[15] = (byte) (bArr[15] ^ bArr2[22]);
        bArr[5] = (byte) (bArr[5] ^ bArr2[5]);
        bArr[1] = (byte) (bArr[1] ^ bArr2[25]);
        bArr[20] = (byte) (bArr[20] ^ bArr2[11]);
        bArr[6] = (byte) (bArr[6] ^ bArr2[31]);
        bArr[27] = (byte) (bArr[27] ^ bArr2[0]);
        bArr[3] = (byte) (bArr[3] ^ bArr2[1]);
        bArr[11] = (byte) (bArr[11] ^ bArr2[26]);
        bArr[13] = (byte) (bArr[13] ^ bArr2[28]);
        bArr[24] = (byte) (bArr[24] ^ bArr2[10]);
        bArr[0] = (byte) (bArr[0] ^ bArr2[30]);
        bArr[7] = (byte) (bArr[7] ^ bArr2[21]);
        bArr[8] = (byte) (bArr[8] ^ bArr2[13]);
        bArr[10] = (byte) (bArr[10] ^ bArr2[16]);
        bArr[29] = (byte) (bArr[29] ^ bArr2[18]);
        bArr[12] = (byte) (bArr[12] ^ bArr2[9]);
        bArr[9] = (byte) (bArr[9] ^ bArr2[15]);
        bArr[4] = (byte) (bArr[4] ^ bArr2[3]);
        bArr[2] = (byte) (bArr[2] ^ bArr2[23]);
        bArr[31] = (byte) (bArr[31] ^ bArr2[20]);
        bArr[14] = (byte) (bArr[14] ^ bArr2[6]);
        bArr[22] = (byte) (bArr[22] ^ bArr2[14]);
        bArr[23] = (byte) (bArr[23] ^ bArr2[2]);
        bArr[16] = (byte) (bArr[16] ^ bArr2[17]);
        bArr[21] = (byte) (bArr[21] ^ bArr2[12]);
        bArr[28] = (byte) (bArr[28] ^ bArr2[19]);
        bArr[17] = (byte) (bArr[17] ^ bArr2[8]);
        bArr[18] = (byte) (bArr[18] ^ bArr2[24]);
        return bArr;
    }

    /**
     * One-to-one XOR of all 32 bytes, like round A, but with its own pairing; it serves the
     * SW_PROTECTION path.
     */
    private byte[] whitenKeyRoundC(byte[] bArr, byte[] bArr2) {
        bArr[4] = (byte) (bArr[4] ^ bArr2[19]);
        bArr[12] = (byte) (bArr[12] ^ bArr2[28]);
        bArr[16] = (byte) (bArr[16] ^ bArr2[13]);
        bArr[9] = (byte) (bArr[9] ^ bArr2[18]);
        bArr[14] = (byte) (bArr[14] ^ bArr2[14]);
        bArr[27] = (byte) (bArr[27] ^ bArr2[23]);
        bArr[21] = (byte) (bArr[21] ^ bArr2[12]);
        bArr[3] = (byte) (bArr[3] ^ bArr2[10]);
        bArr[0] = (byte) (bArr[0] ^ bArr2[8]);
        bArr[28] = (byte) (bArr[28] ^ bArr2[11]);
        bArr[6] = (byte) (bArr[6] ^ bArr2[20]);
        bArr[26] = (byte) (bArr[26] ^ bArr2[21]);
        bArr[17] = (byte) (bArr[17] ^ bArr2[5]);
        bArr[2] = (byte) (bArr[2] ^ bArr2[4]);
        bArr[29] = (byte) (bArr[29] ^ bArr2[29]);
        bArr[19] = (byte) (bArr[19] ^ bArr2[17]);
        bArr[20] = (byte) (bArr[20] ^ bArr2[27]);
        bArr[23] = (byte) (bArr[23] ^ bArr2[24]);
        bArr[5] = (byte) (bArr[5] ^ bArr2[25]);
        bArr[13] = (byte) (bArr[13] ^ bArr2[15]);
        bArr[22] = (byte) (bArr[22] ^ bArr2[6]);
        bArr[24] = (byte) (bArr[24] ^ bArr2[7]);
        bArr[25] = (byte) (bArr[25] ^ bArr2[26]);
        bArr[15] = (byte) (bArr[15] ^ bArr2[16]);
        bArr[1] = (byte) (bArr[1] ^ bArr2[9]);
        bArr[10] = (byte) (bArr[10] ^ bArr2[2]);
        bArr[7] = (byte) (bArr[7] ^ bArr2[31]);
        bArr[11] = (byte) (bArr[11] ^ bArr2[3]);
        bArr[8] = (byte) (bArr[8] ^ bArr2[30]);
        bArr[18] = (byte) (bArr[18] ^ bArr2[1]);
        bArr[30] = (byte) (bArr[30] ^ bArr2[22]);
        bArr[31] = (byte) (bArr[31] ^ bArr2[0]);
        return bArr;
    }

    /**
     * Also one-to-one over 32 bytes with its own pairing; it serves the SW_PROTECTION
     * reader-plugin ids.
     */
    private byte[] whitenKeyRoundD(byte[] bArr, byte[] bArr2) {
        bArr[18] = (byte) (bArr[18] ^ bArr2[11]);
        bArr[9] = (byte) (bArr[9] ^ bArr2[27]);
        bArr[5] = (byte) (bArr[5] ^ bArr2[24]);
        bArr[3] = (byte) (bArr[3] ^ bArr2[26]);
        bArr[26] = (byte) (bArr[26] ^ bArr2[0]);
        bArr[2] = (byte) (bArr[2] ^ bArr2[29]);
        bArr[16] = (byte) (bArr[16] ^ bArr2[5]);
        bArr[30] = (byte) (bArr[30] ^ bArr2[25]);
        bArr[21] = (byte) (bArr[21] ^ bArr2[21]);
        bArr[23] = (byte) (bArr[23] ^ bArr2[14]);
        bArr[14] = (byte) (bArr[14] ^ bArr2[2]);
        bArr[0] = (byte) (bArr[0] ^ bArr2[16]);
        bArr[7] = (byte) (bArr[7] ^ bArr2[18]);
        bArr[8] = (byte) (bArr[8] ^ bArr2[23]);
        bArr[24] = (byte) (bArr[24] ^ bArr2[30]);
        bArr[20] = (byte) (bArr[20] ^ bArr2[1]);
        bArr[11] = (byte) (bArr[11] ^ bArr2[12]);
        bArr[13] = (byte) (bArr[13] ^ bArr2[8]);
        bArr[27] = (byte) (bArr[27] ^ bArr2[7]);
        bArr[19] = (byte) (bArr[19] ^ bArr2[19]);
        bArr[17] = (byte) (bArr[17] ^ bArr2[6]);
        bArr[31] = (byte) (bArr[31] ^ bArr2[15]);
        bArr[15] = (byte) (bArr[15] ^ bArr2[13]);
        bArr[29] = (byte) (bArr[29] ^ bArr2[31]);
        bArr[25] = (byte) (bArr[25] ^ bArr2[20]);
        bArr[4] = (byte) (bArr[4] ^ bArr2[28]);
        bArr[12] = (byte) (bArr[12] ^ bArr2[9]);
        bArr[10] = (byte) (bArr[10] ^ bArr2[10]);
        bArr[6] = (byte) (bArr[6] ^ bArr2[22]);
        bArr[22] = (byte) (bArr[22] ^ bArr2[3]);
        bArr[28] = (byte) (bArr[28] ^ bArr2[4]);
        bArr[1] = (byte) (bArr[1] ^ bArr2[17]);
        return bArr;
    }

    @Override
    public void authenticate(SecurityCategory2 securityCategory2, KeystoreUsage keystoreUsage) throws SecureChannelException {
        super.initEngine();
        // As in the other keystores, initEngine has already run before this rejection.
        if (securityCategory2 != SecurityCategory2.NO_PROTECTION && securityCategory2 != SecurityCategory2.SW_PROTECTION) {
            throw new SecureChannelException("Only SC No_Protection and Sw_Protection are allowed");
        }
        if (keystoreUsage != KeystoreUsage.CORE && keystoreUsage != KeystoreUsage.READER_PLUGIN) {
            throw new SecureChannelException("Error");
        }
        // Both fields are set before the engine is built, so a failed engine construction leaves
        // the new level and usage in place.
        this.protectionLevel = securityCategory2;
        this.usage = keystoreUsage;
        try {
            this.cipher = new AesCryptoEngine();
        } catch (CryptoException e) {
            throw new SecureChannelException("Error");
        }
    }

    @Override
    public byte[] computeMac(int i, byte[] bArr, byte[] bArr2) throws SecureChannelException {
        // The random bytes are cached before the key is derived. If the derivation then throws,
        // the id already holds the new random value.
        byte[] randomBytes = randomBytes(32);
        this.keyCache.put(i, randomBytes);
        // bArr2 is the key input and is changed in place by the derivation. bArr is the engine's
        // third argument.
        return decryptBlock(randomBytes, transformKey(i, bArr2), bArr);
    }

    @Override
    public byte[] getStatus() throws SecureChannelException {
        // Returns 32 fresh random bytes each call.
        return randomBytes(32);
    }

    @Override
    public boolean isConnected() {
        // Returns a constant; no connection state is kept.
        return false;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public byte[] transformData(int i, byte[] bArr) throws SecureChannelException {
        throw new SecureChannelException("Not Implemented in SC No Protection and SW");
    }

    @Override
    protected byte[] getKeyBytes(int i) throws SecureChannelException {
        // Returns the cached array itself, not a copy, so changes by the caller affect the cache.
        byte[] bArr = (byte[]) this.keyCache.get(i);
        if (bArr != null) {
            return bArr;
        }
        throw new SecureChannelException("Error");
    }

    @Override
    public void setKey(int i, byte[] bArr, byte[] bArr2) throws SecureChannelException {
        throw new SecureChannelException("Not Implemented in SC No Protection and SW");
    }

    @Override
    public void setKeyWithSignature(int i, byte[] bArr, byte[] bArr2, byte[] bArr3) throws SecureChannelException {
        // bArr3 is whitened in place into the working key. bArr and bArr2 are handed to
        // decryptWithKey, and its output replaces any cached bytes for this id.
        byte[] encryptBlock = encryptBlock(bArr, transformKey(i, bArr3), bArr2);
        this.keyCache.put(i, encryptBlock);
    }
}
