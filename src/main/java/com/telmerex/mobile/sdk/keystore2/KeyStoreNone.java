/*
 * Holds one AES engine per numeric key id for the "none" security category, and uses them to
 * encrypt or decrypt a payload's footer. authenticate must run first: it accepts only
 * SecurityCategory2.NONE, records the usage and starts an empty engine table. setKeyWithSignature
 * then fills the table. For each id it XORs the caller's 16-byte key with a fixed table chosen by
 * usage and id, and initialises an engine with the result. deleteFile and setFile look up the
 * engine by id. MAC, raw-key and plain setKey calls are not supported here and always throw.
 */
package com.telmerex.mobile.sdk.keystore2;

import android.util.SparseArray;

import com.telmerex.mobile.sdk.crypto2.AesCryptoEngine;
import com.telmerex.mobile.sdk.model2.KeystoreUsage;
import com.telmerex.mobile.sdk.model2.Payload;
import com.telmerex.mobile.sdk.model2.SecurityCategory2;
import com.telmerex.mobile.sdk.channel.SecureChannelException;

public class KeyStoreNone extends BaseKeyStoreCipher {
    /**
     * Maps key id to the AesCryptoEngine built for it; null until authenticate runs, and replaced
     * by a fresh empty table on every authenticate call.
     */
    private SparseArray keys;
    private KeystoreUsage usage;

    public KeyStoreNone() {
        setKeyStoreTag("KeyStoreSc1");
    }

    /**
     * XORs selected bytes of the 16-byte key with bytes of the table, writing into and returning
     * the caller's own key array. Unequal lengths, or a length other than 16, return an empty
     * array instead of throwing.
     */
    private byte[] mixKeyRoundA(byte[] bArr, byte[] bArr2) {
        if (bArr.length != bArr2.length) {
            return new byte[0];
        }
        if (bArr.length != 16) {
            return new byte[0];
        }
        // Bytes 5, 6, 7 and 12 of the key are never touched, and byte 0 takes two table bytes. For
        // example, with key[11] = 0x0F and table[11] = 0x05, byte 11 becomes 0x0A.
        bArr[11] = (byte) (bArr[11] ^ bArr2[11]);
        bArr[3] = (byte) (bArr[3] ^ bArr2[3]);
        bArr[14] = (byte) (bArr[14] ^ bArr2[4]);
        bArr[4] = (byte) (bArr[4] ^ bArr2[5]);
        bArr[2] = (byte) (bArr[2] ^ bArr2[6]);
        bArr[0] = (byte) (bArr[0] ^ bArr2[7]);
        bArr[8] = (byte) (bArr[8] ^ bArr2[12]);
        bArr[0] = (byte) (bArr[0] ^ bArr2[0]);
        bArr[1] = (byte) (bArr[1] ^ bArr2[1]);
        bArr[15] = (byte) (bArr[15] ^ bArr2[2]);
        bArr[13] = (byte) (bArr[13] ^ bArr2[13]);
        bArr[3] = (byte) (bArr[3] ^ bArr2[14]);
        bArr[2] = (byte) (bArr[2] ^ bArr2[15]);
        bArr[9] = (byte) (bArr[9] ^ bArr2[9]);
        bArr[8] = (byte) (bArr[8] ^ bArr2[8]);
        bArr[10] = (byte) (bArr[10] ^ bArr2[10]);
        return bArr;
    }

    /**
     * Same length rules and in-place update as mixKeyRoundA, but with a different byte pairing;
     * used only for the reader-plugin ids 10 and 11.
     */
    private byte[] mixKeyRoundB(byte[] bArr, byte[] bArr2) {
        if (bArr.length != bArr2.length) {
            return new byte[0];
        }
        if (bArr.length != 16) {
            return new byte[0];
        }
        bArr[13] = (byte) (bArr[13] ^ bArr2[6]);
        bArr[7] = (byte) (bArr[7] ^ bArr2[11]);
        bArr[10] = (byte) (bArr[10] ^ bArr2[9]);
        bArr[6] = (byte) (bArr[6] ^ bArr2[7]);
        bArr[4] = (byte) (bArr[4] ^ bArr2[9]);
        bArr[14] = (byte) (bArr[14] ^ bArr2[5]);
        bArr[14] = (byte) (bArr[14] ^ bArr2[5]);
        bArr[14] = (byte) (bArr[14] ^ bArr2[11]);
        bArr[11] = (byte) (bArr[11] ^ bArr2[14]);
        bArr[15] = (byte) (bArr[15] ^ bArr2[10]);
        bArr[2] = (byte) (bArr[2] ^ bArr2[15]);
        bArr[9] = (byte) (bArr[9] ^ bArr2[0]);
        bArr[9] = (byte) (bArr[9] ^ bArr2[4]);
        bArr[4] = (byte) (bArr[4] ^ bArr2[2]);
        bArr[14] = (byte) (bArr[14] ^ bArr2[1]);
        bArr[10] = (byte) (bArr[10] ^ bArr2[5]);
        return bArr;
    }

    @Override
    public void authenticate(SecurityCategory2 securityCategory2, KeystoreUsage keystoreUsage) throws SecureChannelException {
        // The engine is initialised before the category check, so it runs even when the call is
        // then rejected.
        super.initEngine();
        if (securityCategory2 != SecurityCategory2.NONE) {
            throw new SecureChannelException("Only SC None is supported");
        }
        this.protectionLevel = securityCategory2;
        try {
            this.usage = keystoreUsage;
            // Capacity 10 is only an initial size; SparseArray grows as ids are added.
            this.keys = new SparseArray(10);
        } catch (Exception e) {
            throw new SecureChannelException(e);
        }
    }

    @Override
    public void deleteFile(int i, Payload payload) throws SecureChannelException {
        try {
            // Encrypts the footer with the id's engine and stores the result as the payload. An id
            // with no engine yields null here, and the resulting exception is wrapped like any
            // other failure.
            payload.setPayload(((AesCryptoEngine) this.keys.get(i)).encryptPadded(payload.getFooter()));
        } catch (Exception e) {
            throw new SecureChannelException(e);
        }
    }

    @Override
    public void setFile(int i, Payload payload) throws SecureChannelException {
        try {
            // Mirror of deleteFile: decrypts the footer with the id's engine and replaces the
            // payload with the plain bytes.
            payload.setPayload(((AesCryptoEngine) this.keys.get(i)).decryptPadded(payload.getFooter()));
        } catch (Exception e) {
            throw new SecureChannelException(e);
        }
    }

    @Override
    public byte[] computeMac(int i, byte[] bArr, byte[] bArr2) throws SecureChannelException {
        throw new SecureChannelException("Not Implemented in SC None");
    }

    @Override
    public byte[] getStatus() throws SecureChannelException {
        // Returns 16 fresh random bytes on every call, not a stored state.
        return randomBytes(16);
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public byte[] transformData(int i, byte[] bArr) throws SecureChannelException {
        throw new SecureChannelException("Not Implemented in SC None");
    }

    @Override
    protected byte[] getKeyBytes(int i) throws SecureChannelException {
        throw new SecureChannelException("Not Implemented in SC None");
    }

    @Override
    public void setKey(int i, byte[] bArr, byte[] bArr2) throws SecureChannelException {
        throw new SecureChannelException("Not Implemented in SC None");
    }

    @Override
    public void setKeyWithSignature(int i, byte[] bArr, byte[] bArr2, byte[] bArr3) throws SecureChannelException {
        byte[] mixKeyRoundA;
        try {
            // bArr is not read here. bArr3 is the 16-byte key, mixed in place, and bArr2 goes to
            // the engine's initialize. CORE accepts ids 1 to 7 and READER_PLUGIN accepts 10 and
            // 11; any other id or usage throws.
            KeystoreUsage keystoreUsage = this.usage;
            if (keystoreUsage == KeystoreUsage.CORE) {
                switch (i) {
                    case 1:
                        mixKeyRoundA = mixKeyRoundA(bArr3, KeyTablesE.keyTableA);
                        break;
                    case 2:
                        mixKeyRoundA = mixKeyRoundA(bArr3, KeyTablesE.keyTableB);
                        break;
                    case 3:
                        mixKeyRoundA = mixKeyRoundA(bArr3, KeyTablesE.keyTableC);
                        break;
                    case 4:
                        mixKeyRoundA = mixKeyRoundA(bArr3, KeyTablesE.keyTableD);
                        break;
                    case 5:
                        mixKeyRoundA = mixKeyRoundA(bArr3, KeyTablesE.keyTableE);
                        break;
                    case 6:
                        mixKeyRoundA = mixKeyRoundA(bArr3, KeyTablesE.keyTableF);
                        break;
                    case 7:
                        mixKeyRoundA = mixKeyRoundA(bArr3, KeyTablesE.keyTableG);
                        break;
                    default:
                        throw new SecureChannelException("Unknown ID");
                }
            } else if (keystoreUsage != KeystoreUsage.READER_PLUGIN) {
                throw new SecureChannelException("Unknown Keystore Usage");
            } else {
                if (i != 10) {
                    if (i == 11) {
                        mixKeyRoundA = mixKeyRoundB(bArr3, KeyTablesE.keyTableI);
                    } else {
                        throw new SecureChannelException("Unknown ID");
                    }
                } else {
                    mixKeyRoundA = mixKeyRoundB(bArr3, KeyTablesE.keyTableH);
                }
            }
            AesCryptoEngine aesCryptoEngine2 = new AesCryptoEngine();
            aesCryptoEngine2.initialize(bArr2, mixKeyRoundA);
            // append stores the engine under the id; a second call for the same id replaces the
            // earlier engine.
            this.keys.append(i, aesCryptoEngine2);
        } catch (Exception e) {
            // Every failure, including the SecureChannelExceptions thrown above, is wrapped again
            // in a new SecureChannelException.
            throw new SecureChannelException(e);
        }
    }
}
