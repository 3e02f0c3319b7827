/*
 * Encrypts and decrypts byte arrays, and wraps an input stream for decryption, using a
 * javax.crypto Cipher built from raw key bytes and an IV. The algorithm and transformation names
 * are built at run time by StringDecoder from characters computed with the mask classes. Each
 * method mixes its cipher work with parity checks on four shared static fields and with reflective
 * no-argument static calls whose Integer results may rewrite those fields. The returned bytes or
 * stream come only from the Cipher. Throwables escape unwrapped through sneakyThrow, except setup
 * failures in decryptStream, which become an IOException.
 */
package app.keystore;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("all")
public class AesDecryptor {
    /**
     * Public mutable state shared by all three cipher methods. Each check computes counter *
     * (offset + counter) % modulus and compares it with expected, which starts at 0. With the
     * defaults, 58 * 59 = 3422 is even, so the remainder 0 matches.
     */
    public static int counter = 58;
    public static int offset = 1;
    /**
     * No method here assigns modulus, so every check in this class compares a remainder modulo 2.
     */
    public static int modulus = 2;
    public static int expected;

    public static byte[] decrypt(byte[] data, byte[] keyBytes, byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            // SecretKeySpec rejects a null or empty key with IllegalArgumentException, which
            // reaches the caller unchanged through the outer catch.
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, StringDecoder.decodeText("",
                    (char) (AlphaMask.alpha() ^ 0xb61971fc),
                    (char) (BetaMask.beta() ^ 0x478fad19)));
            // With the defaults the remainder matches and this branch is skipped. If it is taken,
            // expected becomes 13, which a remainder modulo 2 can never equal, so the check in the
            // catch block below also takes its branch.
            if (counter * (offset + counter) % modulus != expected) {
                counter = 9;
                expected = 13;
            }
            try {
                // Always throws; the work continues in the catch block.
                while (true) {
                    int[] probe = new int[-1];
                }
            } catch (Exception e) {
                // After counter becomes 37, 37 * 38 = 1406 leaves remainder 0, so the branch runs
                // only when expected is nonzero, for example after the assignment of 13 above.
                counter = 37;
                if (counter * (offset + counter) % modulus != expected) {
                    counter = 16;
                    Class<?> clazz = Class.forName(StringDecoder.decodeText("",
                            (char) (GammaMask.gamma() ^ 0xe2ad9209),
                            (char) (DeltaMask.delta() ^ 0xc160dc99)));
                    Method method = clazz.getMethod(StringDecoder.decode("",
                            (char) (DeltaMask.delta() ^ 0xc160dc5b),
                            (char) (DeltaMask.delta() ^ 0xc160dcad),
                            (char) (BetaMask.beta() ^ 0x478fad1d)));
                    Object[] args = new Object[]{};
                    Object result;
                    try {
                        // A null receiver works only because the looked-up method must be static,
                        // and the empty array matches a no-parameter signature.
                        result = method.invoke(null, args);
                    } catch (InvocationTargetException e1) {
                        // Unwrapping lets the invoked method's own exception reach the outer catch
                        // instead of the reflection wrapper.
                        throw e1.getCause();
                    }
                    // A non-Integer result would raise ClassCastException here, which also
                    // propagates unchanged.
                    expected = (Integer) result;
                }
                Cipher cipher = Cipher.getInstance(StringDecoder.decodeText("",
                        (char) (DeltaMask.delta() ^ 0xc160dc67),
                        (char) (BetaMask.beta() ^ 0x478fad16)));
                // The key and IV are bound in decrypt mode. doFinal then processes the whole array
                // at once, so padding and block-size failures surface here.
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
                return cipher.doFinal(data);
            }
        } catch (Throwable thrown) {
            // sneakyThrow rethrows the exact throwable, so checked exceptions from the reflective
            // lookups, such as ClassNotFoundException, escape even though the throws clause does
            // not list them. The throw keyword only tells the compiler that this path ends.
            throw sneakyThrow(thrown);
        }
    }

    public static byte[] encrypt(byte[] data, byte[] keyBytes, byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            // The key and cipher are built before any check, so bad key bytes or an unknown
            // transformation fail before shared state is touched.
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, StringDecoder.decode("",
                    (char) (DeltaMask.delta() ^ 0xc160dc44),
                    (char) (BetaMask.beta() ^ 0x478fad60),
                    (char) (BetaMask.beta() ^ 0x478fad1e)));
            Cipher cipher = Cipher.getInstance(StringDecoder.decode("",
                    (char) (DeltaMask.delta() ^ 0xc160dc81),
                    (char) (BetaMask.beta() ^ 0x478fad1e),
                    (char) (GammaMask.gamma() ^ 0xe2ad92d7)));
            // The snapshot keeps the checks below on one counter value even though counter is
            // reassigned inside the branch.
            int current = counter;
            if (current * (offset + current) % modulus != expected) {
                Class<?> clazz = Class.forName(StringDecoder.decodeText("",
                        (char) (AlphaMask.alpha() ^ 0xb61971c9),
                        (char) (BetaMask.beta() ^ 0x478fad1f)));
                Method method = clazz.getMethod(StringDecoder.decode("",
                        (char) (BetaMask.beta() ^ 0x478fadba),
                        (char) (BetaMask.beta() ^ 0x478fadc1),
                        (char) (DeltaMask.delta() ^ 0xc160dc9a)));
                Object[] args = new Object[]{};
                Object value;
                try {
                    value = method.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                // The reflective result stands in for offset here. Whichever way this goes, the
                // branch ends by setting counter to 7 and expected to 0, and with offset 1 that
                // gives 7 * 8 = 56 and remainder 0, a matching state for later checks.
                if (current * ((Integer) value + current) % modulus != 0) {
                    counter = 34;
                    Class<?> clazz2 = Class.forName(StringDecoder.decodeText("",
                            (char) (BetaMask.beta() ^ 0x478fad1c),
                            (char) (GammaMask.gamma() ^ 0xe2ad92d9)));
                    Method method2 = clazz2.getMethod(StringDecoder.decode("",
                            (char) (DeltaMask.delta() ^ 0xc160dc0a),
                            (char) (AlphaMask.alpha() ^ 0xb619714b),
                            (char) (AlphaMask.alpha() ^ 0xb6197166)));
                    Object[] args2 = new Object[0];
                    Object value2;
                    try {
                        value2 = method2.invoke(null, args2);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    expected = (Integer) value2;
                }
                counter = 7;
                expected = 0;
            }
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            // The encrypted result is fixed at this point. Nothing after this line alters it, so
            // it is returned as computed.
            byte[] result = cipher.doFinal(data);

            // These two reflective calls feed only the parity check below.
            Class<?> clazz = Class.forName(StringDecoder.decode("",
                    (char) (DeltaMask.delta() ^ 0xc160dc31),
                    (char) (BetaMask.beta() ^ 0x478fad5f),
                    (char) (GammaMask.gamma() ^ 0xe2ad92d5)));
            Method method = clazz.getMethod(StringDecoder.decodeText("",
                    (char) (BetaMask.beta() ^ 0x478fadbb),
                    (char) (BetaMask.beta() ^ 0x478fad1d)));
            Object[] args = new Object[]{};
            Object value;
            try {
                value = method.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            int sum = (Integer) value + offset;

            Class<?> clazz2 = Class.forName(StringDecoder.decode("",
                    (char) (BetaMask.beta() ^ 0x478fad0d),
                    (char) (DeltaMask.delta() ^ 0xc160dc47),
                    (char) (AlphaMask.alpha() ^ 0xb6197162)));
            Method method2 = clazz2.getMethod(StringDecoder.decode("",
                    (char) (BetaMask.beta() ^ 0x478fad01),
                    (char) (BetaMask.beta() ^ 0x478fad20),
                    (char) (DeltaMask.delta() ^ 0xc160dc9a)));
            Object[] args2 = new Object[]{};
            Object value2;
            try {
                value2 = method2.invoke(null, args2);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }

            // A mismatch changes only counter and expected. It does not change the returned
            // ciphertext.
            if (sum * (Integer) value2 % modulus != expected) {
                counter = 92;
                expected = 80;
            }
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static InputStream decryptStream(InputStream inputStream, byte[] keyBytes, byte[] iv)
            throws IOException {
        try {
            // Every path that leaves the setup block without returning assigns failure, which is
            // what lets the code after the block read it.
            Exception failure;
            setup: {
                IvParameterSpec ivSpec;
                SecretKeySpec keySpec;
                int spin;
                try {
                    ivSpec = new IvParameterSpec(iv);
                    keySpec = new SecretKeySpec(keyBytes, StringDecoder.decodeText("",
                            (char) (DeltaMask.delta() ^ 0xc160dce9),
                            (char) (GammaMask.gamma() ^ 0xe2ad92d9)));
                    spin = 1;
                } catch (Exception e) {
                    failure = e;
                    // Key or IV errors skip the cipher construction and go straight to the
                    // IOException path.
                    break setup;
                }
                // Both loops always throw; the cipher is built in the innermost catch block.
                try {
                    while (true) {
                        spin /= 0;
                    }
                } catch (Exception e) {
                    try {
                        while (true) {
                            spin /= 0;
                        }
                    } catch (Exception e2) {
                        try {
                            Cipher cipher = Cipher.getInstance(StringDecoder.decode("",
                                    (char) (BetaMask.beta() ^ 0x478fadf2),
                                    (char) (BetaMask.beta() ^ 0x478fadb0),
                                    (char) (BetaMask.beta() ^ 0x478fad1b)));
                            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
                            // On success the caller gets the wrapping stream, and no shared field
                            // is touched on this path.
                            return new GuardedCipherStream(inputStream, cipher);
                        } catch (Exception e3) {
                            // A getInstance or init failure is kept so that it can be reported as
                            // an IOException below.
                            failure = e3;
                        }
                    }
                }
            }

            // Only the message text of the original exception is kept. Its type becomes
            // IOException, the one checked exception this method declares.
            IOException error = new IOException(failure.getMessage());
            // From here the method only updates shared fields before throwing, so the outcome for
            // the caller is always the IOException built above.
            int current = counter;
            Class<?> clazz = Class.forName(StringDecoder.decodeText("",
                    (char) (BetaMask.beta() ^ 0x478fadf2),
                    (char) (GammaMask.gamma() ^ 0xe2ad92d1)));
            Method method = clazz.getMethod(StringDecoder.decode("",
                    (char) (DeltaMask.delta() ^ 0xc160dce1),
                    (char) (AlphaMask.alpha() ^ 0xb61971f6),
                    (char) (AlphaMask.alpha() ^ 0xb6197162)));
            Object[] args = new Object[]{};
            Object value;
            try {
                value = method.invoke(null, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // As in encrypt, the reflective result stands in for offset. When the remainder is
            // nonzero, counter and offset are replaced by two further reflective results.
            if (current * ((Integer) value + current) % modulus != 0) {
                Class<?> clazz1 = Class.forName(StringDecoder.decode("",
                        (char) (DeltaMask.delta() ^ 0xc160dcc4),
                        (char) (DeltaMask.delta() ^ 0xc160dc92),
                        (char) (BetaMask.beta() ^ 0x478fad1a)));
                Method method1 = clazz1.getMethod(StringDecoder.decode("",
                        (char) (AlphaMask.alpha() ^ 0xb61971c9),
                        (char) (AlphaMask.alpha() ^ 0xb6197124),
                        (char) (AlphaMask.alpha() ^ 0xb6197165)));
                Object[] args1 = new Object[]{};
                Object value1;
                try {
                    value1 = method1.invoke(null, args1);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                counter = (Integer) value1;

                Class<?> clazz2 = Class.forName(StringDecoder.decode("",
                        (char) (GammaMask.gamma() ^ 0xe2ad9233),
                        (char) (BetaMask.beta() ^ 0x478fad24),
                        (char) (BetaMask.beta() ^ 0x478fad1d)));
                Method method2 = clazz2.getMethod(StringDecoder.decodeText("",
                        (char) (GammaMask.gamma() ^ 0xe2ad92ab),
                        (char) (GammaMask.gamma() ^ 0xe2ad92d5)));
                Object[] args2 = new Object[]{};
                Object value2;
                try {
                    value2 = method2.invoke(null, args2);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                offset = (Integer) value2;
            }
            int latest = counter;
            // Resetting to counter 10 and offset 93 gives 10 * 103 = 1030, remainder 0.
            if (latest * (offset + latest) % modulus != 0) {
                counter = 10;
                offset = 93;
            }
            // The outer catch passes this same IOException through sneakyThrow unchanged.
            throw error;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * These are static, take no arguments and return an int, the same shape that the reflective
     * lookups in this class require, since they pass no arguments and cast the result to Integer.
     */
    public static int one() {
        return 1;
    }

    public static int sixtyNine() {
        return 69;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so it performs no runtime check. The original
        // throwable is thrown as is, and this method never returns normally.
        throw (T) thrown;
    }
}
