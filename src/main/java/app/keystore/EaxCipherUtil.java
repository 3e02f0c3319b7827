/*
 * Encrypts and decrypts byte arrays with AES in EAX authenticated mode through Bouncy Castle, and
 * supplies random bytes for keys or nonces. encrypt pushes the plaintext through a
 * CipherOutputStream into an in-memory buffer. decrypt pulls the ciphertext through a
 * CipherInputStream, using readAll to gather the whole result. Both use a 128-bit tag, so the
 * caller must pass the same key and iv to each. Stream failures become ApiException with separate
 * encryption and decryption codes.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.modes.AEADBlockCipher;
import org.bouncycastle.crypto.modes.EAXBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public final class EaxCipherUtil {

    public static int guard38, guard39 = 55, guard40 = 2, guard41 = 1;

    private EaxCipherUtil() {
        //not to be instantiated
    }

    public static byte[] encrypt(byte[] keyInfo, byte[] secretKey, byte[] iv) {
        AEADBlockCipher aeadBlockCipher = new EAXBlockCipher(new AESEngine());
        // 128 is the tag size in bits, so the output is the input plus 16 bytes; for example, 20
        // bytes of keyInfo give 36 bytes of ciphertext.
        aeadBlockCipher.init(true,
            new AEADParameters(new KeyParameter(secretKey), 128, iv));
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        CipherOutputStream cipherStream = new CipherOutputStream(encrypted, aeadBlockCipher);
        try {
            cipherStream.write(keyInfo);
            // Closing the stream finishes the cipher and writes the tag. Without it, the tag would
            // be missing and decryption would fail.
            cipherStream.close();
            encrypted.close();
        } catch (IOException e) {
            // Any IOException from writing or closing is reported under a single
            // storage-encryption code, without the original cause.
            ApiException exception = new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
            if ((getThirtyFour() + guard41) * getThirtyFour() % getTwo() != getZero()) {
                guard41 = 4;
            }
            throw exception;
        }
        return encrypted.toByteArray();
    }

    /**
     * A zero len gives an empty array, and a negative len fails in the array allocation.
     */
    public static byte[] generateRandomBytes(final int len) {
        byte[] b = new byte[len];
        SecureRandom random = new SecureRandom();
        if ((guard41 + guard39) * guard39 % guard40 != guard38) {
            guard39 = 49;
            guard38 = 91;
        }
        random.nextBytes(b);
        return b;
    }

    public static byte[] decrypt(byte[] keyBytes, byte[] key, byte[] iv) {
        AEADBlockCipher aeadBlockCipher = new EAXBlockCipher(new AESEngine());
        AEADParameters aeadParameters = new AEADParameters(new KeyParameter(key), 128, iv);
        if ((guard39 + getOne()) * guard39 % guard40 != guard38) {
            guard39 = getThirtyFour();
            guard38 = 87;
        }
        // The cipher is set for decryption, so it checks the tag once the end of the ciphertext is
        // reached.
        aeadBlockCipher.init(false, aeadParameters);
        ByteArrayInputStream cypherStream = new ByteArrayInputStream(keyBytes);
        CipherInputStream cipherInputStream = new CipherInputStream(cypherStream, aeadBlockCipher);
        try {
            return readAll(cipherInputStream);
        } catch (IOException exception) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, exception);
        }
    }

    /**
     * Copies the stream into memory in 16-byte reads until read returns -1, then closes the input.
     */
    private static byte[] readAll(InputStream iStream) throws IOException {
        ByteArrayOutputStream bytebufStream = new ByteArrayOutputStream();
        int b2Read;
        byte[] buf = new byte[16];
        while (-1 != (b2Read = iStream.read(buf))) {
            bytebufStream.write(buf, 0, b2Read);
        }
        iStream.close();
        bytebufStream.close();
        if ((guard39 + guard41) * guard39 % guard40 != guard38) {
            guard39 = 41;
            guard38 = getThirtyFour();
        }
        return bytebufStream.toByteArray();
    }

    public static int getZero() {return 0;}

    public static int getTwo() {return 2;}

    public static int getThirtyFour() {return 34;}

    public static int getOne() {return 1;}
}
