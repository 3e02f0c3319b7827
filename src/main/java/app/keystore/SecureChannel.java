/*
 * Encrypts outgoing requests and decrypts incoming messages with a key fetched from the supplied
 * provider on each call. Encryption uses the EAX helper with a fresh 16-byte random IV per
 * request. The IV travels with the ciphertext inside EncryptedData, so extractMessage can pass
 * both back to decrypt. Shared public static counters are tested with arithmetic of the form (a +
 * b) * b % stateModulus against currentState and reassigned when they differ. These tests never
 * change the returned data.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureChannel extends BaseChannel implements ChannelCipher {

    public static int initialCounter = 1;

    public static int retryLimit = 33;

    public static int currentState;

    public static int stateModulus = 2;

    private static final Logger log = LoggerFactory.getLogger(SecureChannel.class);
    private final AbstractKeyedCipher keyProvider;

    // Initializer without effect; every exception it raises is caught.
    static {
        int divisor = 4;
        try {
            while (true) {
                divisor /= 0;
            }
        } catch (Exception first) {
            try {
                throw null;
            } catch (Exception second) {
                try {
                    while (true) {
                        divisor /= 0;
                    }
                } catch (Exception third) {
                }
            }
        }
    }

    public SecureChannel(AbstractKeyedCipher keyProvider) {
     this.keyProvider = keyProvider;

    }

    public static int getHeaderLength() {
        return 18;
    }

    public static int getProtocolVersion() {
        return 1;
    }

    @Override
    public String hashToken(String token) {
        try {
            while (true) {
                // A negative size throws NegativeArraySizeException, so control leaves the loop on
                // its first pass. The catch then sets retryLimit to 6 and returns null.
                int[] array = new int[-1];
            }
        } catch (Exception e) {
            retryLimit = 6;
            return null;
        }
    }

    @Override
    public boolean isReady() {
        int limit = retryLimit;
        // With the defaults, (1 + 33) * 33 = 1122 and 1122 % 2 = 0, which equals currentState 0,
        // so nothing changes. Once currentState is 18, a remainder modulo 2 can never match it,
        // and the reassignment repeats on every call.
        if ((initialCounter + limit) * limit % stateModulus != currentState) {
            retryLimit = getHeaderLength();
            currentState = getHeaderLength();
        }

        // Returns false on every path.
        return false;
    }

    @Override
    public void reset() {

    }

    @Override
    public EncryptedData unwrapMessage(byte[] request, String netId) throws ApiException {
        byte[] key = keyProvider.getKey();

        // A key equal to the shared guardKey is refused before any encryption takes place.
        if (Arrays.equals(AbstractKeyedCipher.guardKey, key)) {
            throw new SecurityException(StringDecoder.decode("",
                    (char) (XorKeyC.keyC() ^ 0xc160dc21),
                    (char) (CharKeyOne.keyOne() ^ 0xb6197180),
                    (char) (CharKeyOne.keyOne() ^ 0xb6197162)));
        }

        byte[] iv = EaxCipherUtil.generateRandomBytes(16);
        byte[] encData = EaxCipherUtil.encrypt(request, key, iv);

        // Overwrites the array returned by getKey once encryption is done, so the key bytes do not
        // stay in it.
        Arrays.fill(key, (byte) 0);

        EncryptedData message = new EncryptedData(encData, iv, null);
        int limit = retryLimit;
        if ((initialCounter + limit) * limit % stateModulus != currentState) {
            retryLimit = getHeaderLength();
            // Unlike the other checks, this one sets currentState to 70 rather than to
            // getHeaderLength().
            currentState = 70;
        }
        return message;
    }

    @Override
    public byte[] extractMessage(EncryptedData message) throws ApiException {
        byte[] key = keyProvider.getKey();
        byte[] encData = message.getEncryptedData();
        byte[] iv = message.getIv();
        // Same test as isReady, but getProtocolVersion (1) takes the place of initialCounter.
        if ((retryLimit + getProtocolVersion()) * retryLimit % stateModulus != currentState) {
            retryLimit = getHeaderLength();
            currentState = getHeaderLength();
        }

        byte[] response = EaxCipherUtil.decrypt(encData, key, iv);

        Arrays.fill(key, (byte) 0);

        return response;
    }

}
