package app.keystore;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.InvalidCounterException;
import com.assaabloy.seos.access.util.SeosException;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The responsibility of this class is to provide functions for encrypting, decrypting and verifying
 * cryptograms.
 *
 */

public final class Cryptogram {

    private final static byte[] FIXED_NONCE16 = HexUtils.toBytes("");
    private final static byte[] FIXED_NONCE8 = HexUtils.toBytes("");

    public static final int FULL_SIZE = 16;
    public static final int HALF_SIZE = 8;

    private Cryptogram() {
    }

    /**
     * Encrypts the cryptogram, appends its truncated MAC and wraps the result in a TLV
     *
     * @param conversationKeys keys used for encryption
     * @param Q first part of the data that should be encrypted
     * @param T second part of the data that should be encrypted
     * @param counter appended after Q and T before encryption
     * @return TLV with the authentication template tag
     */
    public static TlvParser encrypt(SymmetricKeyPair conversationKeys, byte[] Q, byte[] T,
        byte[] counter) {

        byte[] decryptedCryptogram = new FluentOutputStream()
            .write(Q)
            .write(T)
            .write(counter)
            .toByteArray();

        byte[] encryptedCryptogram = conversationKeys.encryptionKey().encrypt(
            decryptedCryptogram, new byte[conversationKeys.encryptionAlgorithm().blockSize()], false);

        byte mac[] = conversationKeys.macKey().cmac(encryptedCryptogram);
        mac = CryptoUtils.truncateMac(mac);

        byte[] encryptedCryptogramWrapper = new FluentOutputStream()
            .write(encryptedCryptogram)
            .write(mac)
            .toByteArray();

        return new TlvParser(TlvParser.AUTH_TEMPLATE_TAG, encryptedCryptogramWrapper);
    }

    /**
     * Verify that the given cryptogram is valid by diversifying the conversation key for the given
     * counter value and then comparing it to the reference cryptogram.
     *
     * @param conversationKeys The key pair to diversify
     * @param refCryptogram The reference cryptogram to compare with
     * @param counter The counter to use for key diversification
     * @param errorMessage Error message in case the verification fails
     */
    public static void verifyCryptogram(SymmetricKeyPair conversationKeys,
                                        byte[] refCryptogram, short counter, String errorMessage) {
        if (!Arrays.equals(refCryptogram, KeyDiversifier.diversify(conversationKeys, counter).getKey())) {
            // try to calculate the counter
            short calculatedCounter = ByteBuffer.wrap(refCryptogram).getShort();
            if (Arrays.equals(refCryptogram, KeyDiversifier
                .diversify(conversationKeys, calculatedCounter).getKey())) {
                throw new InvalidCounterException(calculatedCounter);
            }
            throw new SeosException("Cryptogram data validation failed: " + errorMessage);
        }
    }

    public static byte[] decrypt(byte[] encryptedData, SymmetricKeyPair conversationKeys) {
        TagKeyTable tlvData = TlvParser.parse(encryptedData);

        if (tlvData.containsTag(TlvParser.AUTH_TEMPLATE_TAG)) {
            byte[] encryptedCryptogram = tlvData.getKeyBytes(TlvParser.AUTH_TEMPLATE_TAG);

            // separate the actual data from the MAC
            byte[] data = Arrays.copyOf(encryptedCryptogram, encryptedCryptogram.length - 8);
            byte[] mac = Arrays.copyOfRange(encryptedCryptogram, encryptedCryptogram.length - 8,
                encryptedCryptogram.length);

            // verify the MAC
            byte calculatedMac[] = conversationKeys.macKey().cmac(data);
            calculatedMac = CryptoUtils.truncateMac(calculatedMac);
            CryptoUtils.verifyMac(calculatedMac, mac);
            byte[] decrypted = conversationKeys.encryptionKey().decrypt(data,
                    new byte[conversationKeys.encryptionAlgorithm().blockSize()], false);

            return decrypted;
        } else {
            throw new SeosException("Invalid response, expected response tag in the authentication " +
                "template");
        }
    }

    /*
     * Decrypt cryptogram and verify nonces are equal
     */
    public static byte[] decryptVerified(byte[] encryptedData, SymmetricKeyPair conversationKeys,
                                         byte[] ns, byte[] nt) {

        byte[] decrypted = decrypt(encryptedData, conversationKeys);

        byte[] receivedNs = Arrays.copyOfRange(decrypted, 0, 8);
        byte[] receivedNt = Arrays.copyOfRange(decrypted, 8, 16);

        checkEqual(receivedNs, ns, "");
        checkEqual(receivedNt, nt, "");

        return decrypted;
    }

    /**
     * Decrypt and verify a cryptogram.
     *
     * @param data encrypted cryptogram in TLV format
     * @param staticKeys contains encryption and mac keys
     * @param counter counter used to diversify the keys when verifying the first half
     * @param nonceT expected nonce in the second half
     * @return decrypted cryptogram
     */
    public static byte[] decryptWithCounter(byte[] data, SymmetricKeyPair staticKeys, short counter,
                                            byte[] nonceT) {

        byte[] decryptedData = decrypt(data, staticKeys);
        byte[] Q = Arrays.copyOfRange(decryptedData, 0, 8);
        byte[] T = Arrays.copyOfRange(decryptedData, 8, 16);

        verifyCryptogram(staticKeys, Q, counter, "");
        checkEqual(T, nonceT, "");

        return decryptedData;
    }

    public static byte[] nonce16(final boolean useFixedValues) {
        return nonceOrRandom(useFixedValues, FIXED_NONCE16, 16);
    }

    public static byte[] nonce8(final boolean useFixedValues) {
        return nonceOrRandom(useFixedValues, FIXED_NONCE8, 8);
    }

    private static byte[] nonceOrRandom(final boolean useFixedValues, final byte[] fixedValue, final int length) {
        if (useFixedValues) {
            return ArrayUtils.copy(fixedValue);
        } else {
            final byte[] buffer = new byte[length];
            final SecureRandom secureRandom = new SecureRandom();
            secureRandom.nextBytes(buffer);
            return buffer;
        }
    }

    private static void checkEqual(byte[] actual, byte[] expected, String errorMessage) {

        if (!Arrays.equals(actual, expected)) {
            throw new SeosException("Cryptogram data validation failed: " + errorMessage);
        }
    }
}
