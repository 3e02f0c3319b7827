/*
 * Static helpers that shorten and compare MACs and encode big integers as fixed-width byte arrays.
 */
package app.keystore;

import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.util.BigIntegers;

public final class CryptoUtils {
    private static final int FIELD_LENGTH = 32;
    public static final int MAC_LENGTH = 8;

    private CryptoUtils() {

    }

    /**
     * Keeps the first 8 bytes. A shorter input is zero-padded to 8 by Arrays.copyOf, and null is
     * returned as null.
     */
    public static byte[] truncateMac(byte[] mac) {
        return mac != null ? Arrays.copyOf(mac, MAC_LENGTH) : null;
    }

    /**
     * Gives an unsigned big-endian array left-padded with zeros to 32 bytes. BouncyCastle throws
     * if the value needs more than 32 bytes.
     */
    public static byte[] toFixedBytes(BigInteger value) {
        return BigIntegers.asUnsignedByteArray(FIELD_LENGTH, value);
    }

    public static void verifyMac(byte[] calculatedMac, byte[] expectedMac) {
        // Compares whole arrays, so lengths must already match; two nulls compare equal.
        if (!Arrays.equals(calculatedMac, expectedMac)) {
            throw new SeosException("Invalid MAC, expected: " + HexUtils.toHex(expectedMac));
        }
    }
}
