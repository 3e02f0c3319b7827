package app.keystore;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.ByteUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;

import java.util.Arrays;

/**
 * Key diversification mechanisms
 */
public class KeyDiversifier {

    /**
     * CMAC output needed: 6 bytes for the prefix and 16 bytes for the key.
     */
    private static final int KEY_MATERIAL_LENGTH = 22;

    private static final byte[] DIVERSIFIER_CONSTANT = HexUtils.toBytes("000000000000000000 02 00");

    /**
     * Prevents construction.
     */
    private KeyDiversifier() {
    }

    /**
     * Class that contains key material necessary to perform authentication procedure.
     *
     * @param prefix Key prefix
     * @param key     Key material
     */
    public static class Diversified {

        private final byte[] prefix;
        private final byte[] key;

        /**
         * Creates a holder for the given prefix and key.
         * @param prefix Key prefix
         * @param key Key material
         */
        public Diversified(byte[] prefix, byte[] key) {
            this.prefix = ArrayUtils.copy(prefix);
            this.key = ArrayUtils.copy(key);
        }

        /**
         * Key
         * @return diversified key
         */
        public byte[] getKey() {
            return ArrayUtils.copy(key);
        }

        /**
         * Key prefix
         * @return diversified key prefix
         */
        public byte[] getPrefix() {
            return ArrayUtils.copy(prefix);
        }
    }

    /**
     * Obtain diversified key and prefix for a given {@link SymmetricKeyPair} and {@code pcdId}
     * @param keys symmetric key pair set
     * @param pcdId reader id
     * @return diversified key and prefix
     */
    public static Diversified diversify(SymmetricKeyPair keys, short pcdId) {
        final FluentOutputStream keyMaterial = new FluentOutputStream();
        // Each pass appends one CMAC, with a counter starting at 1. The loop stops once at least
        // 22 bytes exist, and anything beyond 22 is dropped.
        for (byte i = 1; keyMaterial.size() < KEY_MATERIAL_LENGTH; i++) {
            // Only the trailing counter differs between passes, so each pass MACs different input.
            final byte[] input = new FluentOutputStream()
                    .write(ByteUtils.shortToByteArray(pcdId))
                    .write(DIVERSIFIER_CONSTANT)
                    .write(ByteUtils.shortToByteArray((short) 176))
                    .write(i).toByteArray();
            final byte[] cmac = keys.macKey().cmac(input);

            keyMaterial.write(cmac);
        }

        final byte[] material = keyMaterial.toByteArray();
        // The prefix is the pcdId bytes followed by material bytes 0 to 5.
        final byte[] prefix = new FluentOutputStream().write(ByteUtils.shortToByteArray(pcdId))
                .write(Arrays.copyOfRange(material, 0, 6)).toByteArray();
        // The key is material bytes 6 to 21, which is 16 bytes and does not overlap the prefix
        // part.
        final byte[] key = Arrays.copyOfRange(material, 6, KEY_MATERIAL_LENGTH);

        return new Diversified(prefix, key);
    }
}
