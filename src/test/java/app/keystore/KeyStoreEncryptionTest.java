package app.keystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.internal.util.HexUtils;
import java.util.Arrays;
import org.junit.Test;

/** The key store's encryption: AES-EAX under the device key, and the stored text forms. */
public class KeyStoreEncryptionTest {
    private static final byte[] DEVICE_KEY = HexUtils.toBytes("000102030405060708090A0B0C0D0E0F");

    /** A device key provider with a fixed key. */
    private static final class FixedKey extends AbstractKeyedCipher {
        @Override
        public byte[] getKey() {
            return DEVICE_KEY.clone();
        }

        @Override
        public void reset() {
        }
    }

    @Test
    public void secureChannelRoundTripsUnderTheDeviceKeyWithFreshVectors() {
        CipherHelper cipher = new SecureChannel(new FixedKey());
        byte[] secret = HexUtils.toBytes("61 10 0102030405060708090A0B0C0D0E0F10");

        EncryptedData first = cipher.encryptData(secret, null);
        EncryptedData second = cipher.encryptData(secret, null);

        assertEquals(secret.length + 16, first.cipherText().length);
        assertFalse(Arrays.equals(first.initVector(), second.initVector()));
        assertArrayEquals(secret, cipher.decryptData(first));
        EncryptedData stored = new EncryptedData(first.dataText(), EncryptedData.Encoding.CURRENT,
                first.ivText(), EncryptedData.Encoding.CURRENT, null);
        assertArrayEquals(secret, cipher.decrypt(stored));
    }

    @Test
    public void tamperedCipherTextIsRefused() {
        byte[] iv = EaxCipherUtil.generateRandomBytes(16);
        byte[] sealed = EaxCipherUtil.encrypt(HexUtils.toBytes("CAFEBABE"), DEVICE_KEY, iv);
        sealed[0] ^= 1;
        try {
            EaxCipherUtil.decrypt(sealed, DEVICE_KEY, iv);
            fail("a tampered vault must not decrypt");
        } catch (ApiException e) {
            assertEquals(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e.getErrorCode());
        }
    }

    @Test
    public void storedTextFormsReadBackTheSameBytes() {
        byte[] data = HexUtils.toBytes("00FF10");
        byte[] iv = HexUtils.toBytes("0A0B");
        EncryptedData legacy = new EncryptedData("00ff10", EncryptedData.Encoding.LEGACY, "0a0b", EncryptedData.Encoding.LEGACY, "k");
        assertArrayEquals(data, legacy.cipherText());
        assertArrayEquals(iv, legacy.initVector());
        assertEquals("AP8Q", legacy.encodedData(EncryptedData.Encoding.CURRENT));

        DecryptedValue value = new DecryptedValue("00ff10", DecryptedValue.Slot.SECONDARY,
                legacy.encodedIv(EncryptedData.Encoding.CURRENT), DecryptedValue.Slot.PRIMARY, legacy.alias());
        assertArrayEquals(data, value.cipherText());
        assertArrayEquals(iv, value.initVector());
        assertEquals("k", value.tagValue());
    }
}
