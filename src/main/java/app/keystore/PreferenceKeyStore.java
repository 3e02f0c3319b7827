/*
 * Keeps a bundle of key blocks and an optional payload in SharedPreferences, encrypted through a
 * DataStorageCipher, and reads them back. verify takes an Adler-32 checksum of the bundle and
 * calls writeKeys only when it differs from lastChecksum, so an unchanged bundle is not written
 * again. fetchRecord decrypts the stored blocks and payload into an ApduDataHolder and also loads
 * the stored checksum into lastChecksum, so calling it before verify lets verify skip a bundle
 * already on disk. clear wipes the preferences, resets the cipher and zeroes lastChecksum. Elapsed
 * times, read from SystemClock through reflection, go to the Store.
 */
package app.keystore;

import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferenceKeyStore implements SecureRecordGateway {

    public static int offsetA = 54;
    public static int offsetB = 0;

    private static final Logger log = LoggerFactory.getLogger(PreferenceKeyStore.class);
    /**
     * Shared by every instance. checksum resets it before each use, so a result depends only on
     * the arrays passed to that call.
     */
    private static final Checksum adler = new Adler32();
    private final DataStorageCipher keyState;
    private final SharedPreferences prefs;
    /**
     * Checksum of the bundle last written or loaded. A value of 0 means nothing is known yet, so
     * after construction or clear() the next verify writes any bundle whose checksum is not 0.
     */
    private long lastChecksum = 0L;
    private final Store timer;

    public PreferenceKeyStore(DataStorageCipher keyState, SharedPreferences prefs, Store timer) {
        this.keyState = keyState;
        this.prefs = prefs;
        this.timer = timer;
    }

    /**
     * Stores the encrypted key blocks and their checksum, re-encrypts an existing payload
     * under the new key and reports the elapsed times to the timer.
     */
    public static boolean writeKeys(byte[][] rawKeys, long checksum, final SharedPreferences prefs, final DataStorageCipher keyState, Store timer) throws Throwable {

        // Reads the key string currently stored, which is null on the first write. It is needed
        // twice: to decrypt any existing payload and to derive the next key through hashKey.
        final String firstKey = prefs.getString("keyAlias" + StringDecoder2.decodeText("",
                (char) (KeyMaskE2.value() ^ 0xe2ad9264),
                (char) (KeyMaskE2.value() ^ 0xe2ad92d4)), null);
        Method startClock = Class.forName("android.os.SystemClock" + StringDecoder2.decode("",
                (char) (KeyMaskB6.value() ^ 0xb61971b3),
                (char) (KeyMaskB6.value() ^ 0xb6197196),
                (char) (KeyMaskE2.value() ^ 0xe2ad92d3)))
                .getMethod("elapsedRealtime" + StringDecoder2.decode("",
                (char) (KeyMaskE2.value() ^ 0xe2ad92ea),
                (char) (KeyMaskE2.value() ^ 0xe2ad926f),
                (char) (KeyMaskB6.value() ^ 0xb6197161)));
        Object startResult;
        try {
            // The reflective call wraps anything SystemClock throws in InvocationTargetException.
            // Unwrapping it means the caller sees the original throwable.
            startResult = startClock.invoke(null, new Object[0]);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        long preTime = (Long) startResult;
        final String storedPayload = prefs.getString("payload" + StringDecoder2.decodeText("",
                (char) (KeyMaskC1.value() ^ 0xc160dc4d),
                (char) (KeyMaskC1.value() ^ 0xc160dc9b)), null);
        final byte[] existing;
        // An existing payload is decrypted under the old key before anything is replaced, so that
        // it can be re-encrypted under secondKey further down.
        if (storedPayload != null) {
            final String secondVector = prefs.getString("payloadIv" + StringDecoder2.decodeText("",
                    (char) (KeyMaskB6.value() ^ 0xb61971b0),
                    (char) (KeyMask47.value() ^ 0x478fad16)), null);
            existing = keyState.fromValue(new DecryptedValue(storedPayload, DecryptedValue.Slot.SECONDARY, secondVector, DecryptedValue.Slot.SECONDARY, firstKey));
        } else {
            existing = null;
        }

        // The new key is derived from the old one, so each write rotates the key. The key blocks
        // and any payload both end up under secondKey.
        final String secondKey = keyState.hashKey(firstKey);

        DecryptedValue value = keyState.encryptBlocks(rawKeys, secondKey);

        Method midClock = Class.forName("android.os.SystemClock" + StringDecoder2.decodeText("",
                (char) (KeyMask47.value() ^ 0x478fade5),
                (char) (KeyMask47.value() ^ 0x478fad1a)))
                .getMethod("elapsedRealtime" + StringDecoder2.decodeText("",
                (char) (KeyMaskB6.value() ^ 0xb6197188),
                (char) (KeyMaskB6.value() ^ 0xb6197167)));
        Object midResult;
        try {
            midResult = midClock.invoke(null, new Object[0]);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        long postTime = (Long) midResult;

        // Covers reading the old payload, decrypting it and encrypting the blocks, in
        // milliseconds. For example, preTime 1000 and postTime 1035 give eTime 35.
        int eTime = (int) (postTime - preTime);

        // Every entry goes through this one editor. The blocks, IV, new key, checksum and
        // re-encrypted payload are therefore stored together by the single commit below, or not at
        // all.
        SharedPreferences.Editor editor = prefs.edit();
        String firstHash = value.hashValue(DecryptedValue.Slot.PRIMARY);
        char keyStart = (char) (KeyMaskC1.value() ^ 0xc160dc17);
        int currentOffset = offsetA;
        if (currentOffset * (unitValue() + currentOffset) % modulus != 0) {
            offsetA = 56;
            modulus = 67;
        }
        editor.putString("keys" + StringDecoder2.decodeText("",
                keyStart, (char) (0xb6197167 ^ KeyMaskB6.value())), firstHash);
        String secondHash = value.hash(DecryptedValue.Slot.PRIMARY);

        editor.putString("keysIv" + StringDecoder2.decode("",
                (char) (KeyMaskB6.value() ^ 0xb61971b1),
                (char) (KeyMaskB6.value() ^ 0xb6197122),
                (char) (KeyMaskB6.value() ^ 0xb6197165)), secondHash);
        editor.putString("keyAlias" + StringDecoder2.decodeText("",
                (char) (KeyMaskC1.value() ^ 0xc160dc11),
                (char) (KeyMaskB6.value() ^ 0xb6197164)), secondKey);
        editor.putLong("checksum" + StringDecoder2.decode("",
                (char) (KeyMaskC1.value() ^ 0xc160dc83),
                (char) (KeyMaskB6.value() ^ 0xb61971fd),
                (char) (KeyMaskE2.value() ^ 0xe2ad92d5)), checksum);

        // Payload entries are rewritten only when a payload was stored before. Otherwise no
        // payload entry is touched.
        if (existing != null) {
            try {
                DecryptedValue reencrypted = keyState.encryptPayload(existing, secondKey);
                editor.putString(StringDecoder2.decode("",
                        (char) (KeyMaskE2.value() ^ 0xe2ad922e),
                        (char) (KeyMaskB6.value() ^ 0xb61971be),
                        (char) (KeyMaskC1.value() ^ 0xc160dc9d)), reencrypted.ivValue());
                editor.putString(StringDecoder2.decode("",
                        (char) (KeyMaskB6.value() ^ 0xb619710c),
                        (char) (KeyMaskB6.value() ^ 0xb6197178),
                        (char) (KeyMaskE2.value() ^ 0xe2ad92d5)), reencrypted.tagValue());
            } catch (ApiException e) {
                // The editor is never committed on this path, so the old blocks, key and payload
                // stay as they were.
                throw new RuntimeException(StringDecoder2.decodeText("",
                        (char) (KeyMaskE2.value() ^ 0xe2ad9232),
                        (char) (KeyMaskE2.value() ^ 0xe2ad92d8)) + firstKey
                        + StringDecoder2.decodeText("",
                        (char) (KeyMaskE2.value() ^ 0xe2ad92a9),
                        (char) (KeyMaskC1.value() ^ 0xc160dc9a)) + secondKey, e);
            }
        }

        // commit writes synchronously and reports whether the write succeeded. Its boolean is what
        // writeKeys returns.
        final boolean result = editor.commit();

        Method endClock = Class.forName("android.os.SystemClock" + StringDecoder2.decodeText("",
                (char) (KeyMaskB6.value() ^ 0xb6197176),
                (char) (KeyMaskC1.value() ^ 0xc160dc9f)))
                .getMethod("elapsedRealtime" + StringDecoder2.decode("",
                (char) (KeyMaskC1.value() ^ 0xc160dc79),
                (char) (KeyMaskC1.value() ^ 0xc160dc47),
                (char) (KeyMaskE2.value() ^ 0xe2ad92d0)));
        Object endResult;
        try {
            endResult = endClock.invoke(null, new Object[0]);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }

        // Measured from postTime, so it covers filling the editor, re-encrypting the payload and
        // the commit itself.
        int commitTime = (int) ((Long) endResult - postTime);

        // Both timings are reported only after the commit. An exception thrown earlier means no
        // timing is recorded.
        timer.add(new WriteTimings(eTime, commitTime));

        return result;
    }

    /**
     * Feeds the arrays to Adler-32 in order, as one continuous stream. So {1,2},{3} and {1},{2,3}
     * give the same value. With no arrays the result is the Adler-32 of empty input, which is 1. A
     * null element throws NullPointerException.
     */
    public static long checksum(byte[]... keys) {
        adler.reset();

        for (byte[] key : keys) {
            adler.update(key, 0, key.length);

            try {
                int[] hello = new int[-1];
                int[] bye = new int[-1];
            } catch (Exception ex) {
                offsetA = offsetValue();
                try {
                    int[] hello = new int[-1];
                    int[] bye = new int[-1];
                } catch (Exception ee) {
                    offsetA = offsetValue();
                }

            }
        }
        return adler.getValue();
    }

    /**
     * True when the key-block entry exists. fetchRecord uses it to choose between decrypting the
     * stored data and returning an empty holder.
     */
    private boolean hasStoredKey(SharedPreferences prefs) {
        char first = (char) (KeyMaskE2.value() ^ 0xe2ad920f);
        int second = KeyMaskE2.value() ^ 0xe2ad92e9;
        if ((offsetA + unitValue()) * offsetA % divisor() != 0) {
            offsetA = 35;
            modulus = 53;
        }
        return (prefs.getString("keys" + StringDecoder2.decode("",
                first, (char) second, (char) (KeyMaskB6.value() ^ 0xb6197163)), null) != null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ApduDataHolder fetchRecord() {
        // Any Throwable, checked ones included, is passed on unchanged through rethrow, because
        // the interface method declares no exceptions.
        try {
            ApduDataHolder result = null;

            Method check = Class.forName("android.os.SystemClock" + StringDecoder2.decodeText("",
                    (char) (KeyMask47.value() ^ 0x478fadc1),
                    (char) (KeyMask47.value() ^ 0x478fad1c)))
                    .getMethod("uptimeMillis" + StringDecoder2.decode("",
                    (char) (KeyMaskB6.value() ^ 0xb6197158),
                    (char) (KeyMaskC1.value() ^ 0xc160dc9f),
                    (char) (KeyMask47.value() ^ 0x478fad19)));
            try {
                check.invoke(null, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }

            DecryptedValue edek;

            byte[] bytes = null;

            if (hasStoredKey(prefs)) {
                Method startClock = Class.forName("android.os.SystemClock" + StringDecoder2.decodeText("",
                        (char) (KeyMaskC1.value() ^ 0xc160dcf2),
                        (char) (KeyMaskC1.value() ^ 0xc160dc9c)))
                        .getMethod("elapsedRealtime" + StringDecoder2.decode("",
                        (char) (KeyMaskB6.value() ^ 0xb619716e),
                        (char) (KeyMaskC1.value() ^ 0xc160dc93),
                        (char) (KeyMaskE2.value() ^ 0xe2ad92d3)));
                Object startResult;
                try {
                    startResult = startClock.invoke(null, new Object[0]);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                // Starts the timing that ends after decryptBlocks, so it covers reading the
                // entries and decrypting the blocks.
                final long lastCount = (Long) startResult;
                final String firstKey = prefs.getString("keyAlias" + StringDecoder2.decode("",
                        (char) (KeyMask47.value() ^ 0x478fad53),
                        (char) (KeyMask47.value() ^ 0x478fad32),
                        (char) (KeyMaskB6.value() ^ 0xb6197166)), null);

                // Loading the stored checksum here lets a following verify with the same bundle
                // return false without writing. If the entry is missing, it falls back to 0.
                lastChecksum = prefs.getLong("checksum" + StringDecoder2.decodeText("",
                        (char) (KeyMaskE2.value() ^ 0xe2ad9227),
                        (char) (KeyMaskB6.value() ^ 0xb6197167)), 0L);

                // The blocks, their IV and the current key string are combined into one value in
                // the PRIMARY slots, matching how writeKeys stores them.
                edek = new DecryptedValue(prefs.getString("keys" + StringDecoder2.decode("",
                        (char) (KeyMaskB6.value() ^ 0xb61971ed),
                        (char) (KeyMask47.value() ^ 0x478fadd5),
                        (char) (0xe2ad92d3 ^ KeyMaskE2.value())), null),
                        DecryptedValue.Slot.PRIMARY,
                        prefs.getString("keysIv" + StringDecoder2.decodeText("",
                        (char) (KeyMaskC1.value() ^ 0xc160dc3a),
                        (char) (KeyMask47.value() ^ 0x478fad17)), null),
                        DecryptedValue.Slot.PRIMARY,
                        firstKey);

                if ((offsetValue() + multiplier) * offsetValue() % modulus != offsetB) {
                    offsetA = 91;
                    offsetB = 66;
                }

                byte[][] decryptedKeys = keyState.decryptBlocks(edek);
                Method endClock = Class.forName("android.os.SystemClock" + StringDecoder2.decodeText("",
                        (char) (KeyMaskE2.value() ^ 0xe2ad9285),
                        (char) (KeyMaskC1.value() ^ 0xc160dc94)))
                        .getMethod("elapsedRealtime" + StringDecoder2.decode("",
                        (char) (KeyMaskE2.value() ^ 0xe2ad92e1),
                        (char) (KeyMaskE2.value() ^ 0xe2ad929c),
                        (char) (0xc160dc9c ^ KeyMaskC1.value())));
                Object endResult;
                try {
                    endResult = endClock.invoke(null, new Object[0]);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                final long currentCount = (Long) endResult;

                int eTime = (int) (currentCount - lastCount);

                // Only the read-and-decrypt time is reported. The payload decryption below is not
                // part of it.
                timer.add(new ErrorCodes(eTime));

                String base64 = prefs.getString("payload" + StringDecoder2.decodeText("",
                        (char) (KeyMaskC1.value() ^ 0xc160dc44),
                        (char) (KeyMask47.value() ^ 0x478fad1e)), null);
                String secondVector = prefs.getString("payloadIv" + StringDecoder2.decodeText("",
                        (char) (KeyMask47.value() ^ 0x478fad13),
                        (char) (KeyMask47.value() ^ 0x478fad16)), null);

                // The payload is optional. Without it, bytes stays null and the holder carries
                // only the decrypted blocks.
                if (base64 != null) {
                    DecryptedValue frip = new DecryptedValue(base64, DecryptedValue.Slot.SECONDARY, secondVector, DecryptedValue.Slot.SECONDARY, firstKey);
                    bytes = keyState.extractPayload(frip);
                }

                result = new ApduDataHolder(decryptedKeys, bytes);
            } else {
                // When nothing is stored, both fields are null and lastChecksum keeps its previous
                // value.
                result = new ApduDataHolder(null, null);
            }

            return result;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean verify(byte[][] keyBundle) {
        try {
            boolean rc = false;

            Method check = Class.forName("android.os.SystemClock" + StringDecoder2.decode("",
                    (char) (KeyMaskE2.value() ^ 0xe2ad924c),
                    (char) (KeyMaskB6.value() ^ 0xb619713d),
                    (char) (KeyMaskE2.value() ^ 0xe2ad92d3)))
                    .getMethod("uptimeMillis" + StringDecoder2.decodeText("",
                    (char) (KeyMaskB6.value() ^ 0xb6197138),
                    (char) (KeyMask47.value() ^ 0x478fad1d)));
            try {
                check.invoke(null, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }

            // For example, on the first call after construction lastChecksum is 0, so a bundle
            // with a non-zero checksum is written and the method returns true. A second call with
            // the same bytes returns false.
            long crc = checksum(keyBundle);

            if (lastChecksum != crc) {
                // If writeKeys throws, lastChecksum is not updated, so the next call with the same
                // bundle tries to write again.
                writeKeys(keyBundle, crc, prefs, keyState, timer);

                lastChecksum = crc;
                rc = true;
            }

            return rc;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        if ((offsetA + unitValue()) * offsetA % divisor() != offsetB) {
            offsetA = 33;
            offsetB = 35;
        }
        // Removes every entry in this preferences file, not only the ones this class writes. The
        // commit runs synchronously, before the cipher is reset.
        editor.clear().commit();
        keyState.reset();
        // Resetting to 0 makes the next verify write its bundle rather than compare against data
        // that has just been erased.
        lastChecksum = 0L;
    }

    public static int offsetValue() {
        return 52;
    }

    public static int divisor() {
        return 2;
    }

    public static int unitValue() {
        return 1;
    }
    public static int multiplier = 1;
    public static int modulus = 2;

    // Rethrows a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable propagates
        // as it is. Declaring a RuntimeException return lets callers write throw rethrow(x), which
        // tells the compiler that the path ends there.
        throw (T) thrown;
    }
}
