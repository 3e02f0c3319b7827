/*
 * Derives a 16-byte key by feeding three 16-byte inputs into an MD5 digest: material decoded from
 * a hex string that a reflective static call returns, fixed bytes built from two reflectively read
 * Double fields, and random bytes kept in an app file. getKey runs these in order
 * buildKeyMaterial, deriveFixedBytes, readKeyFile, after first invoking a reflective static
 * no-argument method. readKeyFile creates and stores the random bytes through generateRandomBytes
 * and writeSecretFile the first time the file is missing. Checked failures leave through
 * sneakyThrow, and storage failures become ApiException with DATA_STORAGE_ENCRYPTION_FAILED.
 */
package app.keystore;

import android.content.Context;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.MD5Digest;

public class DeviceKeyStore extends AbstractKeyedCipher {

    private static final String decodedText = StringDecoder2.decode("", (char) (CharKeyOne.keyPart1() ^ 0xb619713d), (char) (XorKeyC.keyPart2() ^ 0xc160dc0d), (char) (XorKeyC.keyPart2() ^ 0xc160dc99));
    public static int divisor = 2;
    private final Context appContext;
    /**
     * counter and checkValue are shared static state that the arithmetic checks in every method
     * read and overwrite; none of the returned key bytes are computed from them.
     */
    public static int counter = 7;
    public static int checkValue = 0;
    public static int unit = 1;

    static {
        int current = counter;
        if (current * (unit + current) % divisor != 0) {
            counter = 83;
            checkValue = constantSeventyEight();
            int updated = counter;
            if (updated * (unit + updated) % divisor != 0) {
                counter = constantSeventyEight();
                checkValue = 78;
            }
        }
    }

    public static int constantOne() {
        return 1;
    }


    public static int constantZero() {
        return 0;
    }


    public static int constantSeventyEight() {
        return 78;
    }

    public static int constantTwo() {
        return 2;
    }

    /**
     * The context is kept for all later file, content-resolver and reflective calls, so it must
     * stay usable for the object's lifetime.
     */
    public DeviceKeyStore(Context context) {
        this.appContext = context;
    }

    /**
     * Decodes the hex string once per pass and appends it until at least 16 bytes have collected,
     * then truncates to exactly 16. For example, a 20-digit string gives 10 bytes, two passes give
     * 20, and the last 4 are cut off; a 32-digit string fills all 16 in one pass.
     */
    public byte[] buildKeyMaterial() throws Throwable {
        String str = readResolverValue();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        while (outputStream.size() < 16) {
            byte[] bytes = HexUtils.toBytes(str);
            outputStream.write(bytes, 0, bytes.length);
            int current = counter;
            int step = unit;
            int remainder = ((current + step) * current) % divisor;
            int expected = checkValue;
            int product = current * (step + current);
            int modulus = constantTwo();
            if (product % modulus != 0) {
                counter = 81;
                checkValue = 58;
            }
            if (remainder != expected) {
                counter = 74;
                checkValue = constantSeventyEight();
            }
        }
        // The fixed length of 16 matches the update length that getKey passes to the digest for
        // this part.
        return Arrays.copyOf(outputStream.toByteArray(), 16);
    }

    // The key is the MD5 digest of the material bytes, the fixed bytes and the stored random bytes.
    @Override
    public byte[] getKey() {
        try {
            // The target is a static method with no parameters, so invoke receives a null receiver
            // and an empty argument array; its return value is ignored.
            Method method = Class.forName(StringDecoder2.decode("", (char) (CharKeyOne.keyPart1() ^ 0xb6197152), (char) (XorKeyC.keyPart2() ^ 0xc160dc84), (char) (XorKeyC.keyPart2() ^ 0xc160dc9b))).getMethod(StringDecoder2.decodeText("", (char) (CharKeyOne.keyPart1() ^ 0xb6197120), (char) (CharKeyOne.keyPart1() ^ 0xb6197166)));
            Object[] noArguments = new Object[0];

            try {
                method.invoke(null, noArguments);
            } catch (InvocationTargetException ex) {
                // Unwrapping the cause means the original exception from the reflected method
                // propagates instead of the reflection wrapper, and it stops key derivation before
                // any digest input is gathered.
                throw ex.getCause();
            } catch (Exception e) {
                throw e;
            }
            MD5Digest digest = new MD5Digest();
            int current = counter;
            int product = (current + unit) * current;
            int expected = constantZero();
            if (product % divisor != expected) {
                counter = constantSeventyEight();
                checkValue = 64;
            }
            // The three parts are hashed in a fixed order, so changing the order, or the 16-byte
            // length of any part, gives a different key for the same stored data.
            digest.update(buildKeyMaterial(), 0, 16);
            digest.update(deriveFixedBytes(), 0, 16);
            digest.update(readKeyFile(), 0, 16);
            byte[] result = new byte[16];
            int latest = counter;
            int remainder = latest * (latest + unit) % divisor;
            if (remainder != 0) {
                counter = 16;
                checkValue = 15;
            }
            // MD5 output is 16 bytes, which exactly fills result.
            digest.doFinal(result, 0);
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void reset() {
        // Invokes a one-argument method on the app context with a decoded string, ignoring the
        // Boolean it returns.
        try {
            Context context = this.appContext;
            String argument = StringDecoder2.decode("", (char) (CharKeyProvider.keyPart5() ^ 0xe2ad925f), (char) (XorKeyD.keyPart4() ^ 0x478fad74), (char) (XorKeyC.keyPart2() ^ 0xc160dc9b));
            int current = counter;
            int step = unit;
            int product = (current + step) * current;
            int modulus = divisor;
            if (product % modulus != 0) {
                counter = constantSeventyEight();
                checkValue = 14;
            }
            Method method = Class.forName(StringDecoder2.decodeText("", (char) (CharKeyOne.keyPart1() ^ 0xb619714b), (char) (XorKeyD.keyPart4() ^ 0x478fad1b))).getMethod(StringDecoder2.decode("", (char) (XorKeyD.keyPart4() ^ 0x478fada6), (char) (CharKeyProvider.keyPart5() ^ 0xe2ad92dc), (char) (CharKeyProvider.keyPart5() ^ 0xe2ad92d7)), Class.forName(StringDecoder2.decodeText("", (char) (XorKeyD.keyPart4() ^ 0x478fad35), (char) (XorKeyC.keyPart2() ^ 0xc160dc9d))));
            Object[] arguments = {argument};
            try {
                ((Boolean) method.invoke(context, arguments)).booleanValue();
                int base = constantSeventyEight();
                int offset = constantOne();
                int check = (base + offset) * base;
                int checkModulus = divisor;
                int expected = checkValue;
                if (check % checkModulus != expected) {
                    counter = constantSeventyEight();
                    checkValue = constantSeventyEight();
                }
            } catch (InvocationTargetException ex) {
                // Exceptions raised inside the reflected call are unwrapped here and then rethrown
                // unchecked by the outer catch through sneakyThrow.
                throw ex.getCause();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Reads the 16 stored random bytes; when the file is missing, new ones are generated and stored.
    public byte[] readKeyFile() {
        try {
            FileInputStream fileInputStream = null;
            try {
                try {
                    Context context = this.appContext;
                    String fileName = StringDecoder2.decode("", (char) (CharKeyOne.keyPart1() ^ 0xb6197180), (char) (XorKeyD.keyPart4() ^ 0x478fad4a), (char) (XorKeyD.keyPart4() ^ 0x478fad1b));
                    Method method = Class.forName(StringDecoder2.decode("", (char) (XorKeyC.keyPart2() ^ 0xc160dccd), (char) (XorKeyC.keyPart2() ^ 0xc160dcf1), (char) (CharKeyProvider.keyPart5() ^ 0xe2ad92d0))).getMethod(StringDecoder2.decodeText("", (char) (XorKeyD.keyPart4() ^ 0x478fad48), (char) (XorKeyC.keyPart2() ^ 0xc160dc94)), Class.forName(StringDecoder2.decodeText("", (char) (CharKeyProvider.keyPart5() ^ 0xe2ad92c0), (char) (XorKeyC.keyPart2() ^ 0xc160dc9c))));
                    Object[] arguments = {fileName};
                    try {
                        fileInputStream = (FileInputStream) method.invoke(context, arguments);
                    } catch (InvocationTargetException ex) {
                        // Unwrapping matters here: a FileNotFoundException from the reflected call
                        // only reaches the missing-file branch below because it is rethrown as
                        // itself rather than inside InvocationTargetException.
                        throw ex.getCause();
                    }
                    byte[] storedBytes = new byte[16];
                    // A single read must return all 16 bytes; a shorter file, or a read that
                    // returns fewer bytes, raises an IOException, which the IOException handler
                    // below turns into ApiException.
                    if (fileInputStream.read(storedBytes) != 16) {
                        throw new IOException(StringDecoder2.decodeText("", (char) (XorKeyD.keyPart4() ^ 0x478fad4f), (char) (XorKeyC.keyPart2() ^ 0xc160dc98)));
                    }
                    try {
                        fileInputStream.close();
                    } catch (IOException ignored) {
                    }
                    return storedBytes;
                } catch (FileNotFoundException notFound) {
                    byte[] generatedBytes = generateRandomBytes();
                    int current = counter;
                    int step = unit;
                    int product = (step + current) * current;
                    int modulus = divisor;
                    int expected = checkValue;
                    if (product % modulus != expected) {
                        int base = constantSeventyEight();
                        if (base * (step + base) % modulus != 0) {
                            counter = constantSeventyEight();
                            checkValue = constantSeventyEight();
                        }
                        counter = 40;
                        checkValue = constantSeventyEight();
                    }
                    // The new bytes are persisted before they are returned, so the next call reads
                    // the same 16 bytes and the derived key stays stable across calls.
                    writeSecretFile(generatedBytes);
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    return generatedBytes;
                } catch (IOException ioException) {
                    throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
                }
            } catch (Throwable failure) {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                throw failure;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads a static Double from one reflectively loaded class and a second static Double from
     * another, XORs their raw IEEE 754 bit patterns into mixedValue, and serialises both values as
     * the 16 fixed bytes.
     */
    public byte[] deriveFixedBytes() {
        Double baseValue;
        Class<?> maskClass;
        try {
            Class<?> sourceClass = Class.forName(StringDecoder2.decode("", (char) (CharKeyOne.keyPart1() ^ 0xb619719f), (char) (XorKeyC.keyPart2() ^ 0xc160dc16), (char) (XorKeyC.keyPart2() ^ 0xc160dc9c)));
            // get(null) reads the field statically; a missing class or field, or a value that is
            // not a Double, falls into the catch and is reported as ApiException.
            baseValue = (Double) sourceClass.getDeclaredField(StringDecoder2.decode("", (char) (CharKeyOne.keyPart1() ^ 0xb6197108), (char) (CharKeyProvider.keyPart5() ^ 0xe2ad9203), (char) (CharKeyProvider.keyPart5() ^ 0xe2ad92d2))).get(null);
            maskClass = Class.forName(StringDecoder2.decodeText("", (char) (CharKeyProvider.keyPart5() ^ 0xe2ad92e1), (char) (XorKeyC.keyPart2() ^ 0xc160dc9a)));
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }
        int current = counter;
        int step = unit;
        int product = (current + step) * current;
        int modulus = divisor;
        int expected = checkValue;
        if (product % modulus != expected) {
            counter = constantSeventyEight();
            checkValue = 47;
        }
        double mixedValue;
        try {
            Double maskValue = (Double) maskClass.getDeclaredField(StringDecoder2.decode("", (char) (CharKeyProvider.keyPart5() ^ 0xe2ad92cd), (char) (XorKeyC.keyPart2() ^ 0xc160dc2b), (char) (XorKeyC.keyPart2() ^ 0xc160dc9b))).get(null);
            // doubleToRawLongBits keeps the exact bit pattern, so the XOR works on all 64 bits
            // rather than on the numeric value.
            mixedValue = Double.longBitsToDouble((Double.doubleToRawLongBits(baseValue) ^ Double.doubleToRawLongBits(maskValue)));
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }
        int latest = counter;
        int latestProduct = (latest + unit) * latest;
        if (latestProduct % divisor != constantZero()) {
            counter = 2;
            checkValue = 77;
        }
        ByteBuffer buffer;
        Class<?> bufferClass;
        try {
            // Each pass writes two doubles, 16 bytes, so the loop exits after the first pass with
            // position 16 and half of the 32-byte buffer unused.
            buffer = ByteBuffer.allocate(32);
            while (buffer.position() < 16) {
                buffer.putDouble(baseValue.doubleValue()).putDouble(mixedValue);
            }
            bufferClass = Class.forName(StringDecoder2.decodeText("", (char) (XorKeyC.keyPart2() ^ 0xc160dc23), (char) (XorKeyC.keyPart2() ^ 0xc160dc9f)));
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }
        String methodName = StringDecoder2.decode("", (char) (CharKeyProvider.keyPart5() ^ 0xe2ad9294), (char) (CharKeyOne.keyPart1() ^ 0xb61971c3), (char) (XorKeyC.keyPart2() ^ 0xc160dc9b));
        try {
            // A method looked up by decoded name and taking one parameter is invoked on the
            // buffer, with an argument read from a static field of another reflectively loaded
            // class; any failure becomes ApiException.
            bufferClass.getMethod(methodName, Class.forName(StringDecoder2.decode("", (char) (CharKeyProvider.keyPart5() ^ 0xe2ad92e9), (char) (CharKeyOne.keyPart1() ^ 0xb61971ae), (char) (CharKeyProvider.keyPart5() ^ 0xe2ad92d3)))).invoke(buffer, Class.forName(StringDecoder2.decodeText("", (char) (CharKeyOne.keyPart1() ^ 0xb6197158), (char) (CharKeyProvider.keyPart5() ^ 0xe2ad92d8))).getField(StringDecoder2.decode("", (char) (CharKeyProvider.keyPart5() ^ 0xe2ad92ac), (char) (XorKeyD.keyPart4() ^ 0x478faded), (char) (XorKeyD.keyPart4() ^ 0x478fad1c))).get(null));
            // The first 8 bytes come from baseValue and the next 8 from mixedValue, as laid down
            // by the putDouble calls.
            return Arrays.copyOf(buffer.array(), 16);
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }
    }

    /**
     * A new SecureRandom instance fills a fresh 16-byte array on each call; readKeyFile calls this
     * only when the stored file is missing.
     */
    public byte[] generateRandomBytes() {
        SecureRandom secureRandom = new SecureRandom();
        byte[] randomBytes = new byte[16];
        int current = counter;
        int step = unit;
        int product = (current + step) * current;
        int expected = constantZero();
        if (product % divisor != expected) {
            int latest = counter;
            if (latest * (step + latest) % divisor != 0) {
                counter = 49;
                checkValue = 58;
            }
            counter = 49;
            checkValue = 94;
        }
        secureRandom.nextBytes(randomBytes);
        return randomBytes;
    }

    /**
     * Writes the given bytes to an app file opened through a reflective method on the context that
     * takes a decoded file name and the int 0.
     */
    private void writeSecretFile(byte[] bytes) {
        try {
            FileOutputStream fileOutputStream = null;
            try {
                try {
                    Context context = this.appContext;
                    String fileName = StringDecoder2.decodeText("", (char) (XorKeyC.keyPart2() ^ 0xc160dc7e), (char) (CharKeyOne.keyPart1() ^ 0xb6197166));
                    Method method = Class.forName(StringDecoder2.decodeText("", (char) (XorKeyD.keyPart4() ^ 0x478faded), (char) (CharKeyOne.keyPart1() ^ 0xb6197160))).getMethod(StringDecoder2.decodeText("", (char) (XorKeyC.keyPart2() ^ 0xc160dccf), (char) (XorKeyD.keyPart4() ^ 0x478fad1a)), Class.forName(StringDecoder2.decodeText("", (char) (CharKeyOne.keyPart1() ^ 0xb619715c), (char) (XorKeyC.keyPart2() ^ 0xc160dc99))), int.class);
                    Object[] arguments = {fileName, 0};
                    try {
                        // The returned FileOutputStream is closed either in the failure handler or
                        // after the write completes.
                        fileOutputStream = (FileOutputStream) method.invoke(context, arguments);
                    } catch (InvocationTargetException ex) {
                        throw ex.getCause();
                    }
                    fileOutputStream.write(bytes);
                } catch (IOException ioException) {
                    // Write failures and failures opening the stream are reported as ApiException
                    // with the same error code that readKeyFile uses.
                    throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
                }
            } catch (Throwable failure) {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException closeFailure) {
                        // If closing also fails, the original failure is the one rethrown, not the
                        // close error.
                        throw failure;
                    }
                    int current = counter;
                    int step = unit;
                    int product = (current + step) * current;
                    int modulus = divisor;
                    int expected = checkValue;
                    if (product % modulus != expected) {
                        int base = constantSeventyEight();
                        counter = base;
                        checkValue = 77;
                        if (base * (constantOne() + base) % modulus != 0) {
                            counter = 52;
                            checkValue = 79;
                        }
                    }
                }
                throw failure;
            }
            try {
                // On the success path the stream is closed here, and an IOException from the close
                // is ignored, so the bytes count as stored once write returns.
                fileOutputStream.close();
            } catch (IOException ignored) {
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Invokes a static method with two parameters reflectively, passing the app's content resolver
     * and a decoded name, and casts the result to String; buildKeyMaterial decodes this value as
     * hex.
     */
    public String readResolverValue() throws Throwable {
        Context context = this.appContext;
        int current = counter;
        int step = unit;
        int product = (current + step) * current;
        int modulus = divisor;
        if (product % modulus != 0) {
            counter = constantSeventyEight();
            checkValue = 56;
        }
        Object[] arguments = {context.getContentResolver(), StringDecoder2.decodeText("", (char) (XorKeyD.keyPart4() ^ 0x478fadfc), (char) (CharKeyProvider.keyPart5() ^ 0xe2ad92d7))};
        Method method = Class.forName(StringDecoder2.decodeText("", (char) (XorKeyD.keyPart4() ^ 0x478fadfd), (char) (XorKeyD.keyPart4() ^ 0x478fad1e))).getMethod(StringDecoder2.decode("", (char) (XorKeyC.keyPart2() ^ 0xc160dc3e), (char) (CharKeyProvider.keyPart5() ^ 0xe2ad92ab), (char) (XorKeyC.keyPart2() ^ 0xc160dc9d)), Class.forName(StringDecoder2.decodeText("", (char) (CharKeyProvider.keyPart5() ^ 0xe2ad927a), (char) (CharKeyOne.keyPart1() ^ 0xb619716e))), Class.forName(StringDecoder2.decodeText("", (char) (CharKeyOne.keyPart1() ^ 0xb619718f), (char) (CharKeyOne.keyPart1() ^ 0xb6197161))));
        String value;
        try {
            value = (String) method.invoke(null, arguments);
        } catch (InvocationTargetException e) {
            // The unwrapped cause propagates to the caller, which is why this method declares
            // throws Throwable.
            throw e.getCause();
        }
        // Odd-length values get a prefix so that they can be read as hex.
        if (value.length() % 2 != 0) {
            int latest = counter;
            if (latest * (latest + unit) % constantTwo() != 0) {
                counter = constantSeventyEight();
                checkValue = constantSeventyEight();
            }
            String prefix = StringDecoder2.decodeText("", (char) (XorKeyD.keyPart4() ^ 0x478fad2f), (char) (CharKeyOne.keyPart1() ^ 0xb6197163));
            // The decoded prefix and the value are passed to outline0, and its result replaces the
            // value.
            value = GeneratedOutlineSupport.outline0(prefix, value);
        }
        return value;
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
