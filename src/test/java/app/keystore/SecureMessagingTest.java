package app.keystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.KeyDerivationResult;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

/** Secure messaging and key diversification of the Seos session, on known values. */
public class SecureMessagingTest {
    // RFC 4493 AES-CMAC test key
    private static final byte[] KEY = HexUtils.toBytes("2b7e151628aed2a6abf7158809cf4f3c");
    private static final AuthRandoms RANDOMS = new AuthRandoms(
            HexUtils.toBytes("0001020304050607"), HexUtils.toBytes("08090A0B0C0D0E0F"),
            HexUtils.toBytes("101112131415161718191A1B1C1D1E1F"), HexUtils.toBytes("202122232425262728292A2B2C2D2E2F"));

    private static byte[] cmac(byte[] key, byte[] data) {
        CMac mac = new CMac(new AESEngine());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[16];
        mac.doFinal(out, 0);
        return out;
    }

    @Test
    public void sessionKeysComeFromTheHashOfNoncesAndRandoms() throws Exception {
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        input.write(HexUtils.toBytes("00000001"));
        input.write(Arrays.copyOf(RANDOMS.getIfdNonce(), 8));
        input.write(Arrays.copyOf(RANDOMS.getIccNonce(), 8));
        input.write(new byte[]{0x09, 0x09});
        input.write(RANDOMS.getIccRandom());
        input.write(RANDOMS.getIfdRandom());
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(input.toByteArray());

        KeyDerivationResult keys = SecureMessaging.deriveKeys(EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256, RANDOMS);

        byte[] probe = HexUtils.toBytes("6bc1bee22e409f96e93d7e117393172a");
        assertArrayEquals(cmac(Arrays.copyOfRange(hash, 0, 16), probe), keys.encryptionKey().cmac(probe));
        assertArrayEquals(cmac(Arrays.copyOfRange(hash, 16, 32), probe), keys.macKey().cmac(probe));
    }

    @Test
    public void responseMacFollowsTheCommandChainAndGuardsTheStatusWord() {
        SecureMessaging host = SecureMessaging.create(EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256, RANDOMS);
        SecureMessaging card = SecureMessaging.create(EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256, RANDOMS);
        ApduCommand command = new ApduCommand(HexUtils.toBytes("0CCB3FFF"), HexUtils.toBytes("5C025FC1"), 0);

        ProtectedApdu wrapped = host.wrapCommand(command, HexUtils.toBytes("5C025FC1"), null);
        assertEquals(SecureMessaging.State.COMMAND, host.getState());
        assertArrayEquals(wrapped.getRecord(ProtectedApdu.DataField.MAC).getData(),
                card.encryptCommand(command.getHeader(), wrapped.getEncoded()));
        assertArrayEquals(host.getMacChain(), card.getMacChain());

        KeyRecord status = KeyRecord.withData(ProtectedApdu.DataField.STATUS_WORD, StatusWord.NO_ERROR.toBytes());
        ProtectedApdu unsigned = new ProtectedApdu(status);
        ProtectedApdu response = new ProtectedApdu(status,
                KeyRecord.withData(ProtectedApdu.DataField.MAC, card.encryptResponse(unsigned.getEncoded())));
        host.verifyStatusWord(response, StatusWord.NO_ERROR);

        host.reset();
        card.reset();
        card.wrapCommand(command, HexUtils.toBytes("00"), null);
        host.wrapCommand(command, HexUtils.toBytes("00"), null);
        ProtectedApdu forged = new ProtectedApdu(status,
                KeyRecord.withData(ProtectedApdu.DataField.MAC, card.encryptResponse(unsigned.getEncoded())));
        try {
            host.verifyStatusWord(forged, StatusWord.FILE_NOT_FOUND);
            fail("a status word other than the secured one must be refused");
        } catch (SeosException expected) {
            // the secured SW is 9000, the plain one 6A82
        }
        byte[] valid = HexUtils.toBytes("0102030405060708");
        try {
            CryptoUtils.verifyMac(valid, HexUtils.toBytes("0000000000000000"));
            fail("a wrong MAC must be refused");
        } catch (SeosException refused) {
            assertFalse(refused.getMessage(), refused.getMessage().contains(HexUtils.toHex(valid)));
        }
    }

    @Test
    public void diversifiedKeyIsTheCmacChainOfTheReaderId() {
        SymmetricKeyBc key = new SymmetricKeyBc(EncryptionAlgorithm.AES_128, KEY);
        KeyDiversifier.Diversified diversified = KeyDiversifier.diversify(new SymmetricKeyPair(key, key), (short) 0x1234);

        byte[] block1 = cmac(KEY, HexUtils.toBytes("1234" + "000000000000000000" + "0200" + "00B0" + "01"));
        byte[] block2 = cmac(KEY, HexUtils.toBytes("1234" + "000000000000000000" + "0200" + "00B0" + "02"));
        byte[] material = new byte[32];
        System.arraycopy(block1, 0, material, 0, 16);
        System.arraycopy(block2, 0, material, 16, 16);
        assertArrayEquals(HexUtils.toBytes("1234" + HexUtils.toHex(Arrays.copyOfRange(material, 0, 6))),
                diversified.getPrefix());
        assertArrayEquals(Arrays.copyOfRange(material, 6, 22), diversified.getKey());
    }

    @Test
    public void cryptogramRoundTripsUnderTheConversationKeys() {
        SymmetricKeyBc key = new SymmetricKeyBc(EncryptionAlgorithm.AES_128, KEY);
        SymmetricKeyPair keys = new SymmetricKeyPair(key, key);
        byte[] q = HexUtils.toBytes("0102030405060708");
        byte[] t = HexUtils.toBytes("1112131415161718");
        byte[] counter = HexUtils.toBytes("00000000000000000000000000000001");

        TlvParser wrapped = Cryptogram.encrypt(keys, q, t, counter);
        byte[] encoded = HexUtils.toBytes("8528" + HexUtils.toHex(wrapped.getKeyBytes(TlvParser.AUTH_TEMPLATE_TAG)));

        assertArrayEquals(HexUtils.toBytes("0102030405060708" + "1112131415161718" + "00000000000000000000000000000001"),
                Cryptogram.decrypt(encoded, keys));
    }
}
