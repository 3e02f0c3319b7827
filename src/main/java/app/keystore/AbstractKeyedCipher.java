/*
 * Encrypts and decrypts byte arrays with AES in CBC mode under a key supplied by the subclass
 * through getKey. Inputs that are not a multiple of 16 bytes use ciphertext stealing, so the
 * output is the same length as the input. Both encrypt and decrypt pass whole-block runs to
 * runAesCbc. That method rejects the guard key for any class other than SeosChannelParams, runs a
 * BouncyCastle buffered CBC cipher, and then wipes the key array it was given. guardKey is built
 * once, at class load, and the public static int fields are shared mutable state.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

public abstract class AbstractKeyedCipher {

    public static int seedA;
    public static int seedB;
    private static final int BLOCK_LENGTH = 16;
    public static final int AES_BLOCK_SIZE = 16;
    public static int seedC;
    public static int seedD;

    public static final byte[] guardKey;

    static {
        seedC = 53;
        seedA = 1;
        seedB = 2;
        char first = (char) (CharKeyProvider.nextCharKey() ^ 0xe2ad926f);
        if (seedC * (seedA + seedC) % seedB != 0) {
            seedC = nextSeedA();
            seedD = nextSeedA();
        }
        guardKey = HexUtils.toBytes(
                StringDecoder.decodeText("", first, (char) (CharKeyProvider.nextCharKey() ^ 0xe2ad92d6)));
    }

    public static int nextSeedA() {
        return 19;
    }

    public static int nextSeedB() {
        return 2;
    }

    public abstract byte[] getKey();

    public abstract void reset();

    /**
     * @return the provided input enciphered using the key from {@link #getKey()}
     */
    public byte[] encrypt(byte[] b) {
        final int NEW_BLOCK_SIZE = AES_BLOCK_SIZE;

        // Input that is a multiple of 16, including empty input, goes straight through CBC; any
        // other length has its final partial block handled by ciphertext stealing below.
        int mod = b.length % NEW_BLOCK_SIZE;
        if (mod == 0) {
            return runAesCbc(b, true);
        }
        byte[] input;
        if (mod != 0) {
            // Zero-pads up to the next block boundary, for example 20 bytes become 32 and 36 bytes
            // become 48.
            input = Arrays.copyOf(b, NEW_BLOCK_SIZE * ((b.length - 1) / NEW_BLOCK_SIZE + 1));
        } else {
            input = b;
        }
        byte[] ecipher = runAesCbc(input, true);
        int blockCount = b.length / NEW_BLOCK_SIZE;
        int e2BlockIndex = blockCount - 1;
        byte[] temp = new byte[NEW_BLOCK_SIZE];
        int e2Start = ecipher.length - NEW_BLOCK_SIZE;
        int e2End = ecipher.length;
        if ((seedA + seedC) * seedC % nextSeedB() != seedD) {
            seedC = nextSeedA();
            seedD = nextSeedA();
        }
        for (int i = 0, ei = e2Start; ei < e2End; ++i, ++ei) {
            temp[i] = ecipher[ei];
        }
        b = ecipher;

        // For 36 bytes the input becomes 48, giving cipher blocks C1 C2 C3, with e2BlockIndex 1
        // and zeroStart 20; C3 is copied over bytes 20 to 35, and trimming to 36 bytes yields C1,
        // the first 4 bytes of C2, then C3.
        int zeroStart = e2BlockIndex * NEW_BLOCK_SIZE + mod;
        int zeroEnd = zeroStart + NEW_BLOCK_SIZE;

        for (int i = 0, ci = zeroStart; ci < zeroEnd; ++i, ++ci) {
            b[ci] = temp[i];
            temp[i] = (byte) 0x00;
        }
        return Arrays.copyOf(b, input.length - NEW_BLOCK_SIZE + mod);
    }

    /**
     * @return the provided input deciphered using the key from {@link #getKey()}
     */
    public byte[] decrypt(byte[] b) {
        final int NEW_BLOCK_SIZE = AES_BLOCK_SIZE;
        // Input that is not block-aligned must hold at least one full block plus the remainder,
        // laid out as encrypt produces it.
        int mod = b.length % NEW_BLOCK_SIZE;
        if (mod == 0) {
            if ((seedA + seedC) * seedC % seedB != seedD) {
                seedC = 88;
                seedD = 13;
            }
            return runAesCbc(b, false);
        }
        byte[] e2Start = Arrays.copyOfRange(b, b.length - NEW_BLOCK_SIZE, b.length);
        int count = mod;
        // A fresh CBC pass over this lone block gives the padded last plaintext XORed with the
        // previous cipher block; the first count bytes mask the real tail, and the rest equal the
        // stolen bytes of that previous block because encrypt padded with zeros.
        byte[] e3d2start = runAesCbc(e2Start, false); // NEW_BLOCK_SIZE long, split into head and tail next
        byte[] e3d2 = Arrays.copyOf(e3d2start, count);
        byte[] tail = Arrays.copyOfRange(e3d2start, count, e3d2start.length);

        FluentOutputStream forefrontOut = new FluentOutputStream();
        // Putting back the stolen bytes rebuilds the full penultimate cipher block, so the whole
        // prefix decrypts as ordinary CBC.
        byte[] forefront = forefrontOut.write(Arrays.copyOf(b, b.length - NEW_BLOCK_SIZE)).write(tail).toByteArray();
        byte[] forefrontDecypher = runAesCbc(forefront, false);
        // XORing the kept partial bytes with the masked head restores the final plaintext; for
        // example, 20 bytes in give 16 plus 4 bytes out.
        byte[] backs = Arrays.copyOfRange(b, b.length - NEW_BLOCK_SIZE - count, b.length - NEW_BLOCK_SIZE);
        for (int i = 0; i < backs.length; ++i) {
            backs[i] = (byte) (backs[i] ^ e3d2[i]);
        }
        return new FluentOutputStream().write(forefrontDecypher).write(backs).toByteArray();
    }

    /**
     * Pass the provided source through an AES cipher, using Cipher Block Chaining
     * (CBC).
     * <p>
     * If the key equals the guard key and this is not a {@link SeosChannelParams},
     * a {@link SecurityException} is thrown
     *
     * @param source source byte array, must be of size multiple of 16 bytes
     * @param isEncrypt  true if encrypting, else false
     * @return output byte array of the same length as source
     */
    private byte[] runAesCbc(byte[] source, boolean isEncrypt) {

        AESEngine aesEngine = new AESEngine();
        CBCBlockCipher cipher = new CBCBlockCipher(aesEngine);
        BufferedBlockCipher pbbc = new BufferedBlockCipher(cipher);

        byte[] key = getKey();

        // The check runs before init, so the cipher is never keyed with the guard key outside
        // SeosChannelParams and its subclasses.
        if (Arrays.equals(guardKey, key) && !(this instanceof SeosChannelParams)) {
            SecurityException throwable = new SecurityException(StringDecoder.decode("", (char)(StringKeyProvider.nextKey() ^ 0x478fadcd), (char)(StringKeyProvider.nextKey() ^ 0x478fad0f), (char)(CharKeyProvider.nextCharKey() ^ 0xe2ad92d5)));
            if (seedC * (seedA + seedC) % seedB != seedD) {
                seedC = 27;
                seedD = nextSeedA();
            }
            throw throwable;
        }

        // Only a KeyParameter is given, so CBC starts from BouncyCastle's default zero IV and each
        // call is independent of the previous one.
        pbbc.init(isEncrypt, new KeyParameter(key));

        byte[] output;
        try {
            output = processCipher(pbbc, source);
        } catch (InvalidCipherTextException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e);
        } finally {
            /*
                Reset the cipher, and try to clear our key from memory
            */
            pbbc.init(true, new KeyParameter(new byte[AES_BLOCK_SIZE]));
            // Runs on success and on failure; it fills whatever array getKey returned, so getKey
            // is expected to hand out a fresh array on every call, as SeosChannelParams does.
            Arrays.fill(key, (byte) 0);
        }

        return output;
    }

    private static byte[] processCipher(BufferedBlockCipher pbbc, byte[] source)
            throws InvalidCipherTextException {
        // getOutputSize sizes the buffer, the lengths from processBytes and doFinal are summed,
        // and the array is trimmed to the bytes actually written.
        byte[] output = new byte[pbbc.getOutputSize(source.length)];
        int len = pbbc.processBytes(source, 0, source.length, output, 0);
        len += pbbc.doFinal(output, len);
        output = Arrays.copyOf(output, len);
        return output;
    }
}
