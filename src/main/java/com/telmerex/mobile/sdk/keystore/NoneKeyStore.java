/*
 * Implements the key store for security category NONE. authenticate accepts only that category and
 * creates an empty id-to-cipher map. writeRecord unmasks a 16-byte key blob with a fixed table
 * chosen by usage and id and stores an AesCipher built from it. setKeyData and updateKeyData later
 * decrypt or encrypt a payload footer with the cipher stored under an id, while the record-level
 * operations and loadKey only throw. The required order is authenticate, then writeRecord, then
 * the payload calls for the same id.
 */
package com.telmerex.mobile.sdk.keystore;

import android.util.SparseArray;

import com.telmerex.mobile.sdk.crypto.CryptoException;
import com.telmerex.mobile.sdk.crypto3.AesCipher;
import com.telmerex.mobile.sdk.model2.KeystoreUsage;
import com.telmerex.mobile.sdk.model2.Payload;
import com.telmerex.mobile.sdk.model2.SecurityCategory2;

public class NoneKeyStore
extends KeyStoreBase
{
    /**
     * Set in authenticate; writeRecord picks its accepted ids and mask tables from it and rejects
     * any value other than CORE or READER_PLUGIN.
     */
    private KeystoreUsage usage;
    /**
     * Maps record id to the AesCipher built by writeRecord; null until authenticate, which
     * replaces it with a fresh map and so drops every cipher stored earlier.
     */
    private SparseArray keyStore;

    public NoneKeyStore()
    {
        setKeyStoreAlias("KeyStoreSc1");
    }

    @Override
    public byte[] decryptRecord(int i, byte[] bkeyblob)
    throws CryptoException
    {
        throw new CryptoException("Not Implemented in SC None");
    }

    @Override
    protected byte[] loadKey(int index)
    throws CryptoException
    {
        throw new CryptoException("Not Implemented in SC None");
    }

    @Override
    public void setKeyData(int index, Payload payload)
    throws CryptoException
    {
        try
        {
            // An id with no stored cipher yields null here, so the decrypt call throws a
            // NullPointerException that the catch turns into a CryptoException; the same happens
            // if authenticate has not run yet.
            AesCipher cipher = (AesCipher)keyStore.get(index);
            byte[] decrypted = cipher.decrypt(payload.getFooter());
            payload.setPayload(decrypted);
        }
        catch (Exception e)
        {
            throw new CryptoException(e);
        }
    }

    @Override
    public void updateKeyData(int index, Payload payload)
    throws CryptoException
    {
        try
        {
            // Mirrors setKeyData with encrypt in place of decrypt; ids without a stored cipher
            // fail the same way.
            AesCipher cipher = (AesCipher)keyStore.get(index);
            byte[] encrypted = cipher.encrypt(payload.getFooter());
            payload.setPayload(encrypted);
        }
        catch (Exception e)
        {
            throw new CryptoException(e);
        }
    }

    @Override
    public boolean isAuthenticated()
    {
        // Fixed answers: this store always reports itself authenticated and isLocked always
        // reports false, whatever its state.
        return true;
    }

    @Override
    public boolean isLocked()
    {
        return false;
    }

    // Masks a 16-byte key blob of the reader plugin with its mask table.
    private byte[] mixBlock16(byte[] staging, byte[] keyMaterial)
    {
        int dataLen =  staging.length;
        int keyLen = keyMaterial.length;

        // Both checks must pass: a table of another length, or any length other than 16, gives an
        // empty array instead of an exception, and writeRecord passes that empty array on as key
        // material.
        if (dataLen != keyLen)
        {
            return new byte[0];
        }

        if (dataLen != 16)
        {
            return new byte[0];
        }

        // Bytes are XORed in place, so the caller's blob array is overwritten and that same array
        // is returned.
        staging[13] ^= keyMaterial[6];
        staging[7] ^= keyMaterial[11];
        staging[10] ^= keyMaterial[9];
        staging[6] ^= keyMaterial[7];
        staging[4] ^= keyMaterial[9];
        staging[14] ^= keyMaterial[5];
        staging[14] ^= keyMaterial[5];
        staging[14] ^= keyMaterial[11];
        staging[11] ^= keyMaterial[14];
        staging[15] ^= keyMaterial[10];
        staging[2] ^= keyMaterial[15];
        staging[9] ^= keyMaterial[0];
        staging[9] ^= keyMaterial[4];
        staging[4] ^= keyMaterial[2];
        staging[14] ^= keyMaterial[1];
        staging[10] ^= keyMaterial[5];

        return staging;
    }

    @Override
    public byte[] encryptRecord(int id, byte[] serial, byte[] counter)
    throws CryptoException
    {
        throw new CryptoException("Not Implemented in SC None");
    }

    @Override
    public void authenticate(SecurityCategory2 scType, KeystoreUsage usage)
    throws CryptoException
    {
        // initEngine runs before the category check, so it also runs for calls that are then
        // rejected.
        super.initEngine();

        if (scType != SecurityCategory2.NONE)
        {
            throw new CryptoException("Only SC None is supported");
        }

        protection = scType;

        try
        {
            this.usage = usage;
            keyStore = new SparseArray(10);
        }
        catch (Exception e)
        {
            throw new CryptoException(e);
        }
    }

    @Override
    public byte[] generateKey()
    throws CryptoException
    {
        // Yields 16 random bytes, the only length the mask helpers accept for a key blob.
        return randomBytes(16);
    }

    // Masks a 16-byte key blob of the core with its mask table.
    private byte[] xorBlock16(byte[] staging, byte[] keyMaterial)
    {
        int dataLen =  staging.length;
        int keyLen = keyMaterial.length;

        // Example: a 16-byte blob with a 16-byte table passes both checks; a 32-byte blob with a
        // 32-byte table fails the second check and yields an empty array.
        if (dataLen != keyLen)
        {
            return new byte[0];
        }

        if (dataLen != 16)
        {
            return new byte[0];
        }

        // Each step is an XOR, which undoes itself, so running this sequence twice on the same
        // array restores the blob; bytes 0, 2, 3 and 8 take two table bytes each, e.g. staging[0]
        // ends as staging[0] ^ keyMaterial[7] ^ keyMaterial[0], while bytes 5, 6, 7 and 12 stay
        // unchanged.
        staging[11] ^= keyMaterial[11];
        staging[3] ^= keyMaterial[3];
        staging[14] ^= keyMaterial[4];
        staging[4] ^= keyMaterial[5];
        staging[2] ^= keyMaterial[6];
        staging[0] ^= keyMaterial[7];
        staging[8] ^= keyMaterial[12];
        staging[0] ^= keyMaterial[0];
        staging[1] ^= keyMaterial[1];
        staging[15] ^= keyMaterial[2];
        staging[13] ^= keyMaterial[13];
        staging[3] ^= keyMaterial[14];
        staging[2] ^= keyMaterial[15];
        staging[9] ^= keyMaterial[9];
        staging[8] ^= keyMaterial[8];
        staging[10] ^= keyMaterial[10];

        return staging;
    }

    @Override
    public void updateRecord(int id, byte[] serial, byte[] data)
    throws CryptoException
    {
        throw new CryptoException("Not Implemented in SC None");
    }

    @Override
    public void writeRecord(int id, byte[] serial, byte[] counter,
                            byte[] blob) throws CryptoException
    {
        byte[] staging;

        try
        {

            // CORE accepts ids 1 to 7 and READER_PLUGIN ids 10 and 11, each with its own table;
            // other ids or usages raise a CryptoException, which the catch below wraps once more.
            if (usage == KeystoreUsage.CORE)
            {
                switch (id)
                {
                    case 1:
                        staging = xorBlock16(blob, KeyConstantsA.keyPart1);
                        break;
                    case 2:
                        staging = xorBlock16(blob, KeyConstantsA.keyPart2);
                        break;
                    case 3:
                        staging = xorBlock16(blob, KeyConstantsA.keyPart3);
                        break;
                    case 4:
                        staging = xorBlock16(blob, KeyConstantsA.keyPart4);
                        break;
                    case 5:
                        staging = xorBlock16(blob, KeyConstantsA.keyPart5);
                        break;
                    case 6:
                        staging = xorBlock16(blob, KeyConstantsA.keyPart6);
                        break;
                    case 7:
                        staging = xorBlock16(blob, KeyConstantsA.keyPart7);
                        break;
                    default:
                        throw new CryptoException("Unknown ID");
                }

            }
            else if (usage == KeystoreUsage.READER_PLUGIN)
            {
                switch (id)
                {
                    case 10:
                        staging = mixBlock16(blob, KeyConstantsA.keyPart8);
                        break;
                    case 11:
                        staging = mixBlock16(blob, KeyConstantsA.keyPart9);
                        break;
                    default:
                        throw new CryptoException("Unknown ID");
                }

            }
            else
            {
                throw new CryptoException("Unknown Keystore Usage");
            }

            // The counter and the unmasked blob go to initialize in that order; the cipher is then
            // kept under id for setKeyData and updateKeyData.
            AesCipher objCipher = new AesCipher();
            objCipher.initialize(counter, staging);
            keyStore.append(id, objCipher);

        }
        catch (Exception e)
        {
            throw new CryptoException(e);
        }

    }

}
