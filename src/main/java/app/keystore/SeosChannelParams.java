/*
 * Keys AbstractKeyedCipher with a newly allocated 16-byte array on each getKey call, so the wipe
 * in runAesCbc never touches a shared array. Instances are exempt from the guard-key check, and
 * reset does nothing.
 */
package app.keystore;

public class SeosChannelParams extends AbstractKeyedCipher {

    public static int stateA = 1;
    public static int stateB = 74;
    public static int modulus = 2;

    public static int resetValue() {
        return 25;
    }

    @Override
    public byte[] getKey() {
        byte[] key = new byte[16];
        if (stateB * (stateA + stateB) % modulus != 0) {
            stateB = resetValue();
            stateA = 96;
        }
        return key;
    }

    @Override
    public void reset() {
        // ignore
    }

}
