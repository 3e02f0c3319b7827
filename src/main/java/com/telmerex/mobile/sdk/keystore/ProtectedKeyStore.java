/*
 * Implements the key store for security categories NO_PROTECTION and SW_PROTECTION, holding
 * 32-byte keys in memory by id. authenticate fixes the category and usage and creates the AES
 * engine. encryptRecord makes a random key, stores it and returns it encrypted under a password
 * derived from a caller's blob, while writeRecord derives the password the same way and stores
 * what it decrypts. prepareKey does that derivation by XORing the blob in place with a table
 * picked by usage and id, using one set of tables and rounds per category. loadKey hands stored
 * keys back.
 */
package com.telmerex.mobile.sdk.keystore;

import android.util.SparseArray;

import com.telmerex.mobile.sdk.crypto.CryptoException;
import com.telmerex.mobile.sdk.crypto3.AesCipher;
import com.telmerex.mobile.sdk.model2.KeystoreUsage;
import com.telmerex.mobile.sdk.model2.SecurityCategory2;

public class ProtectedKeyStore
extends KeyStoreBase
{
    /**
     * Set only by authenticate; selects between the CORE tables for ids 1 to 7 and the
     * READER_PLUGIN tables for ids 10 and 11.
     */
    private KeystoreUsage usage;
    /**
     * Created in authenticate; both engine helpers use it, so encryptRecord and writeRecord depend
     * on authenticate having run.
     */
    private AesCipher engine2;
    /**
     * Id-to-key map filled by encryptRecord and writeRecord; put replaces any key already stored
     * under the same id.
     */
    private SparseArray keyStore;

    public ProtectedKeyStore()
    {
        this.keyStore = new SparseArray();
        setKeyStoreAlias("KeyStoreSc23");
    }

    @Override
    public byte[] decryptRecord(int id, byte[] serial)
    throws CryptoException
    {
        throw new CryptoException("Not Implemented in SC No Protection and SW");
    }

    /**
     * Passes its three arguments through in the same order; a crypto3 CryptoException from the
     * engine is rewrapped as this package's CryptoException, the type the callers declare.
     */
    private byte[] decryptWithEngine(byte[] serial, byte[] key, byte[] iv)
    throws CryptoException
    {
        try
        {
            return engine2.decryptWithKeyAndIv(serial, key, iv);
        }
        catch (com.telmerex.mobile.sdk.crypto3.CryptoException e)
        {
            throw new CryptoException(e);
        }
    }

    // Builds the cleartext password from a key blob according to the protection level.
    private byte[] prepareKey(int id, byte[] serial)
    throws CryptoException
    {
        // NO_PROTECTION uses tables keyPart1 to keyPart9 with mixRoundA or mixRoundB,
        // SW_PROTECTION uses keyPart10 to keyPart18 with mixRoundC or mixRoundD, and any other
        // category ends in a CryptoException. The blob array itself is modified and returned.
        if (protection == SecurityCategory2.NO_PROTECTION)
        {
            return encryptKeyMaterial(id, serial);
        }
        else if (protection == SecurityCategory2.SW_PROTECTION)
        {
            return decryptKeyMaterial(id, serial);
        }
        else
        {
            throw new CryptoException("Error");
        }
    }

    @Override
    public boolean isAuthenticated()
    {
        // Fixed answer: this store never reports itself authenticated, and isLocked likewise never
        // reports locked.
        return false;
    }

    @Override
    public boolean isLocked()
    {
        return false;
    }

    /**
     * Reader-plugin round for SW_PROTECTION: each of the 32 blob bytes is XORed exactly once, in
     * place, so a second run restores the blob; a blob or table shorter than 32 bytes throws
     * ArrayIndexOutOfBoundsException, which no caller here catches.
     */
    private byte[] mixRoundD(byte[] serial, byte[] key)
    {
        serial[18] ^= key[11];
        serial[9] ^= key[27];
        serial[5] ^= key[24];
        serial[3] ^= key[26];
        serial[26] ^= key[0];
        serial[2] ^= key[29];
        serial[16] ^= key[5];
        serial[30] ^= key[25];
        serial[21] ^= key[21];
        serial[23] ^= key[14];
        serial[14] ^= key[2];
        serial[0] ^= key[16];
        serial[7] ^= key[18];
        serial[8] ^= key[23];
        serial[24] ^= key[30];
        serial[20] ^= key[1];
        serial[11] ^= key[12];
        serial[13] ^= key[8];
        serial[27] ^= key[7];
        serial[19] ^= key[19];
        serial[17] ^= key[6];
        serial[31] ^= key[15];
        serial[15] ^= key[13];
        serial[29] ^= key[31];
        serial[25] ^= key[20];
        serial[4] ^= key[28];
        serial[12] ^= key[9];
        serial[10] ^= key[10];
        serial[6] ^= key[22];
        serial[22] ^= key[3];
        serial[28] ^= key[4];
        serial[1] ^= key[17];

        return serial;
    }

    /**
     * Core round for SW_PROTECTION, also touching each of the 32 bytes once; for example
     * serial[31] ends as serial[31] ^ key[0].
     */
    private byte[] mixRoundC(byte[] serial, byte[] key)
    {
        serial[4] ^= key[19];
        serial[12] ^= key[28];
        serial[16] ^= key[13];
        serial[9] ^= key[18];
        serial[14] ^= key[14];
        serial[27] ^= key[23];
        serial[21] ^= key[12];
        serial[3] ^= key[10];
        serial[0] ^= key[8];
        serial[28] ^= key[11];
        serial[6] ^= key[20];
        serial[26] ^= key[21];
        serial[17] ^= key[5];
        serial[2] ^= key[4];
        serial[29] ^= key[29];
        serial[19] ^= key[17];
        serial[20] ^= key[27];
        serial[23] ^= key[24];
        serial[5] ^= key[25];
        serial[13] ^= key[15];
        serial[22] ^= key[6];
        serial[24] ^= key[7];
        serial[25] ^= key[26];
        serial[15] ^= key[16];
        serial[1] ^= key[9];
        serial[10] ^= key[2];
        serial[7] ^= key[31];
        serial[11] ^= key[3];
        serial[8] ^= key[30];
        serial[18] ^= key[1];
        serial[30] ^= key[22];
        serial[31] ^= key[0];

        return serial;
    }

    /**
     * In the roles the code gives them, counter is the blob turned into the password and serial
     * goes to the engine as the IV. Because the blob is XORed in place, a caller reusing that
     * array gets it back altered. The new key is stored before the password is derived, so a
     * failure in prepareKey still leaves it under id.
     */
    @Override
    public byte[] encryptRecord(int id, byte[] serial, byte[] counter)
    throws CryptoException
    {
        // random key that is stored for this id
        byte[] randomKey = randomBytes(32);
        keyStore.put(id, randomKey);

        // cleartext password built from the key blob with the mix table
        byte[] cleartextPwd = prepareKey(id, counter);

        // encrypt the random key with the cleartext password
        byte[] ciphertext = encryptWithEngine(randomKey, cleartextPwd, serial);

        return ciphertext;
    }

    private byte[] encryptWithEngine(byte[] serial, byte[] key, byte[] iv)
    throws CryptoException
    {
        try
        {
            return engine2.encryptWithKeyAndIv(serial, key, iv);
        }
        catch (com.telmerex.mobile.sdk.crypto3.CryptoException e)
        {
            throw new CryptoException(e);
        }
    }

    /**
     * The category is checked before the usage, and both before any field changes, so a rejected
     * call keeps the earlier protection, usage and engine.
     */
    @Override
    public void authenticate(SecurityCategory2 scType, KeystoreUsage usage)
    throws CryptoException
    {
        super.initEngine();

        if ((scType != SecurityCategory2.NO_PROTECTION) && (scType != SecurityCategory2.SW_PROTECTION))
        {
            throw new CryptoException("Only SC No_Protection and Sw_Protection are allowed");
        }

        if ((usage != KeystoreUsage.CORE) && (usage != KeystoreUsage.READER_PLUGIN))
        {
            throw new CryptoException("Error");
        }

        protection = scType;
        this.usage = usage;

        try
        {
            // A failure to create the engine is reported with a generic message, and the original
            // exception is not attached.
            engine2 = new AesCipher();
        }
        catch (com.telmerex.mobile.sdk.crypto3.CryptoException e)
        {
            throw new CryptoException("Error");
        }
    }

    /**
     * Yields 32 random bytes, the same length encryptRecord stores and the mix rounds expect.
     */
    @Override
    public byte[] generateKey()
    throws CryptoException
    {
        return randomBytes(32);
    }

    /**
     * Reader-plugin round for NO_PROTECTION, XORing every byte once; for example serial[0] ends as
     * serial[0] ^ key[30].
     */
    private byte[] mixRoundB(byte[] serial, byte[] key)
    {
        serial[30] ^= key[29];
        serial[25] ^= key[27];
        serial[26] ^= key[7];
        serial[19] ^= key[4];
        serial[15] ^= key[22];
        serial[5] ^= key[5];
        serial[1] ^= key[25];
        serial[20] ^= key[11];
        serial[6] ^= key[31];
        serial[27] ^= key[0];
        serial[3] ^= key[1];
        serial[11] ^= key[26];
        serial[13] ^= key[28];
        serial[24] ^= key[10];
        serial[0] ^= key[30];
        serial[7] ^= key[21];
        serial[8] ^= key[13];
        serial[10] ^= key[16];
        serial[29] ^= key[18];
        serial[12] ^= key[9];
        serial[9] ^= key[15];
        serial[4] ^= key[3];
        serial[2] ^= key[23];
        serial[31] ^= key[20];
        serial[14] ^= key[6];
        serial[22] ^= key[14];
        serial[23] ^= key[2];
        serial[16] ^= key[17];
        serial[21] ^= key[12];
        serial[28] ^= key[19];
        serial[17] ^= key[8];
        serial[18] ^= key[24];

        return serial;
    }

    /**
     * Core round for NO_PROTECTION, XORing every byte once; for example serial[0] ends as
     * serial[0] ^ key[19].
     */
    private byte[] mixRoundA(byte[] serial, byte[] key)
    {
        serial[1] ^= key[29];
        serial[25] ^= key[11];
        serial[17] ^= key[5];
        serial[23] ^= key[31];
        serial[14] ^= key[6];
        serial[18] ^= key[3];
        serial[6] ^= key[21];
        serial[27] ^= key[30];
        serial[15] ^= key[15];
        serial[12] ^= key[24];
        serial[31] ^= key[26];
        serial[26] ^= key[27];
        serial[7] ^= key[9];
        serial[22] ^= key[23];
        serial[4] ^= key[10];
        serial[24] ^= key[2];
        serial[20] ^= key[7];
        serial[21] ^= key[1];
        serial[2] ^= key[14];
        serial[16] ^= key[0];
        serial[28] ^= key[16];
        serial[10] ^= key[17];
        serial[11] ^= key[25];
        serial[3] ^= key[13];
        serial[5] ^= key[18];
        serial[9] ^= key[8];
        serial[29] ^= key[20];
        serial[8] ^= key[12];
        serial[19] ^= key[4];
        serial[13] ^= key[22];
        serial[0] ^= key[19];
        serial[30] ^= key[28];

        return serial;
    }

    /**
     * Used for SW_PROTECTION; example: usage CORE with id 3 picks keyPart12 and mixRoundC, usage
     * READER_PLUGIN with id 10 picks keyPart17 and mixRoundD.
     */
    private byte[] decryptKeyMaterial(int id, byte[] serial)
    throws CryptoException
    {
        byte[] mixTable;

        if (usage == KeystoreUsage.CORE)
        {
            switch (id)
            {
                case 1:
                    mixTable = KeyConstantsB.keyPart10;
                    break;
                case 2:
                    mixTable = KeyConstantsB.keyPart11;
                    break;
                case 3:
                    mixTable = KeyConstantsB.keyPart12;
                    break;
                case 4:
                    mixTable = KeyConstantsB.keyPart13;
                    break;
                case 5:
                    mixTable = KeyConstantsB.keyPart14;
                    break;
                case 6:
                    mixTable = KeyConstantsB.keyPart15;
                    break;
                case 7:
                    mixTable = KeyConstantsB.keyPart16;
                    break;
                default:
                    throw new CryptoException("Error");
            }

            // The returned array is the caller's array, now changed.
            serial = mixRoundC(serial, mixTable);
            return serial;
        }
        else if (usage == KeystoreUsage.READER_PLUGIN)
        {
            switch (id)
            {
                case 10:
                    mixTable = KeyConstantsB.keyPart17;
                    break;
                case 11:
                    mixTable = KeyConstantsB.keyPart18;
                    break;
                default:
                    throw new CryptoException("Error");
            }

            serial = mixRoundD(serial, mixTable);
            return serial;
        }
        else
        {
            throw new CryptoException("Error");
        }
    }

    /**
     * Used for NO_PROTECTION; example: usage CORE with id 1 picks keyPart1 and mixRoundA, usage
     * READER_PLUGIN with id 11 picks keyPart9 and mixRoundB.
     */
    private byte[] encryptKeyMaterial(int id, byte[] serial)
    throws CryptoException
    {

        byte[] mixTable;

        if (usage == KeystoreUsage.CORE)
        {
            switch (id)
            {
                case 1:
                    mixTable = KeyConstantsB.keyPart1;
                    break;
                case 2:
                    mixTable = KeyConstantsB.keyPart2;
                    break;
                case 3:
                    mixTable = KeyConstantsB.keyPart3;
                    break;
                case 4:
                    mixTable = KeyConstantsB.keyPart4;
                    break;
                case 5:
                    mixTable = KeyConstantsB.keyPart5;
                    break;
                case 6:
                    mixTable = KeyConstantsB.keyPart6;
                    break;
                case 7:
                    mixTable = KeyConstantsB.keyPart7;
                    break;
                default:
                    throw new CryptoException("Error");
            }

            serial = mixRoundA(serial, mixTable);
            return serial;
        }
        else if (usage == KeystoreUsage.READER_PLUGIN)
        {
            switch (id)
            {
                case 10:
                    mixTable = KeyConstantsB.keyPart8;
                    break;
                case 11:
                    mixTable = KeyConstantsB.keyPart9;
                    break;
                default:
                    throw new CryptoException("Error");
            }

            serial = mixRoundB(serial, mixTable);
            return serial;
        }
        else
        {
            throw new CryptoException("Error");
        }
    }

    /**
     * Returns the stored array itself, so changes made through the result change the key held
     * under id.
     */
    @Override
    protected byte[] loadKey(int id)
    throws CryptoException
    {
        byte[] key = (byte[])keyStore.get(id);

        // Thrown for any id that neither encryptRecord nor writeRecord has stored.
        if (key == null)
        {
            throw new CryptoException("Error");
        }

        return key;
    }

    /**
     * Like decryptRecord, updateRecord is not supported in these categories and always throws.
     */
    @Override
    public void updateRecord(int id, byte[] serial, byte[] counter)
    throws CryptoException
    {
         throw new CryptoException("Not Implemented in SC No Protection and SW");
    }

    /**
     * Here ciphertext is the blob turned into the password and is altered in place, serial is the
     * data handed to the engine, and iv is its IV. Derivation and decryption both finish before
     * the store changes, so a failure leaves any earlier key under id untouched.
     */
    @Override
    public void writeRecord(int id, byte[] serial, byte[] iv, byte[] ciphertext)
    throws CryptoException
    {
        byte[] cleartextPwd;
        byte[] pwd;

        // build the 32-byte cleartext password from the key blob
        cleartextPwd = prepareKey(id, ciphertext);

        // decrypt with the cleartext password and the IV, then store the result
        pwd = decryptWithEngine(serial, cleartextPwd, iv);
        // Replaces any key stored under id, including one made by encryptRecord.
        keyStore.put(id, pwd);
    }

}
