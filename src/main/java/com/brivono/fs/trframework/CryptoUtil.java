/*
 * Static AES, hashing and key-derivation helpers built on javax.crypto. They cover CBC, CFB and
 * ECB modes plus a keystream mode that feeds back 8 bytes per block, a key tied to one
 * installation and device, and a framed message format. packMessage and unpackMessage share a
 * CryptoState: packing reads sessionKey, sessionNonce and sequence, then advances the sequence;
 * unpacking accepts a frame only if its counter is above lastSequence, and then records it.
 * Session keys are combined with fixed constants chosen by key length (defaultKey, defaultMacKey)
 * through ByteUtil.mixKeys. The cipher wrappers catch every exception and return null, so their
 * callers must check for null.
 */
package com.brivono.fs.trframework;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

// AES, hash and key-derivation helpers used by the framework.
abstract class CryptoUtil {

    /**
     * Pairs output bytes with a status code; unpackMessage uses 0 with plaintext on success, and a
     * nonzero code with null data for a short frame, a check mismatch or a counter that did not
     * increase.
     */
    static final class CryptoResult {
        byte[] data;
        int status;

        CryptoResult(byte[] data, int status) {
            this.data = data;
            this.status = status;
        }
    }

    /**
     * The key length picks the AES size, 16 bytes for AES-128 and 32 for AES-256. Any failure,
     * such as a bad key or IV length, an unknown transformation or unaligned data under NoPadding,
     * returns null instead of throwing.
     */
    static byte[] aesCipher(byte[] key, byte[] iv, byte[] data, int mode, String transformation) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, 0, key.length, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv, 0, iv.length);
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(mode, keySpec, ivSpec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * On encryption, zero bytes pad the input up to the next 16-byte boundary, so 20 bytes of data
     * give 32 bytes of output.
     */
    private static byte[] aesCbcZeroPad(byte[] key, byte[] iv, byte[] data, int mode) {
        return aesCipher(key, iv, data, mode, "AES/CBC/ZeroBytePadding");
    }

    static byte[] encryptCbcZero(byte[] key, byte[] iv, byte[] data) {
        return aesCbcZeroPad(key, iv, data, Cipher.ENCRYPT_MODE);
    }

    /**
     * Returns a 32-byte digest, or null when the input is null or the digest is unavailable.
     */
    static byte[] sha256(byte[] data) {
        if (data != null) {
            try {
                return MessageDigest.getInstance("SHA-256").digest(data);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Creates a random UUID on first use and saves it with a synchronous commit, so later calls
     * and the keys derived from it stay the same across restarts. Clearing the app's data yields a
     * new GUID and so a different deriveKey result.
     */
    private static String getInstallationGuid(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("TRFrameworkInternalPrefs", 0);

            String key = "TRFrameworkInstallationGuid";
            String guid = prefs.contains(key) ? prefs.getString(key, null) : null;

            if (guid == null) {
                guid = UUID.randomUUID().toString();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, guid);
                editor.commit();
            }

            return guid;
        } catch (Exception e) {
            return null;
        }
    }

    private static String getSeedGuid() {
        return "AC44F0A1-1B35-455F-8141-123785934C69";
    }

    /**
     * Returns the first maxLen UTF-8 bytes only when the string encodes to more than maxLen bytes,
     * and null otherwise; a 36-character UUID string gives 36 bytes, cut to 16.
     */
    private static byte[] toBytesTruncated(String value, int maxLen) {
        byte[] raw = ArgumentValidator.utf8Bytes(value);
        if (raw != null && raw.length > maxLen) {
            byte[] result = new byte[maxLen];
            ByteUtil.copyBytes(raw, 0, result, 0, maxLen);
            return result;
        }
        return null;
    }

    // Returns the last cipher block of the CBC-encrypted data.
    static byte[] decryptPayload(byte[] data, byte[] key, byte[] iv) {
        if (key == null || iv == null || data == null) {
            return null;
        }

        int keyLen = key.length;
        // The data length must be a whole multiple of the key length; with a 16-byte key, 16, 32
        // or 48 bytes pass. Empty data skips this check.
        if (keyLen > 0 && data.length > 0 && data.length % keyLen != 0) {
            return null;
        }

        // CBC needs the IV to be as long as the key here, since both come from the same kind of
        // input.
        if (key.length != iv.length) {
            return null;
        }

        // The final keyLen bytes of the CBC ciphertext depend on every input block, so they act as
        // a fixed-size digest of the data under key and iv.
        byte[] encrypted = encryptCbcZero(key, iv, data);
        byte[] result = new byte[keyLen];
        ByteUtil.copyBytes(encrypted, encrypted.length - keyLen, result, 0, keyLen);
        return result;
    }

    /**
     * Key material is the first 16 bytes of a fixed GUID string, the IV is the first 16 bytes of
     * this installation's GUID, and the data is seedGuid followed by the device id in UTF-8. The
     * data goes through ByteUtil.deriveIv with the key, and decryptPayload then keeps the last
     * block. The 16-byte result changes if the installation GUID or the device id changes.
     */
    static byte[] deriveKey(Context context, String seedGuid) {
        byte[] key = toBytesTruncated(getSeedGuid(), 16);
        if (key == null) {
            return null;
        }
        byte[] iv = toBytesTruncated(getInstallationGuid(context), 16);
        if (iv == null) {
            return null;
        }
        byte[] data = ArgumentValidator.utf8Bytes(seedGuid + DeviceInfo.getDeviceId(context));
        if (data == null) {
            return null;
        }
        return decryptPayload(ByteUtil.deriveIv(data, key), key, iv);
    }

    /**
     * Same derivation, using a second fixed GUID as seedGuid, so it yields a key separate from
     * other deriveKey callers.
     */
    static byte[] deriveDeviceKey(Context context) {
        return deriveKey(context, getDeviceKeyGuid());
    }

    static byte[] randomBytes(int count) {
        // A new SecureRandom is created on each call; count must be zero or more.
        SecureRandom random = new SecureRandom();
        byte[] value = new byte[count];
        random.nextBytes(value);
        return value;
    }

    private static String getDeviceKeyGuid() {
        return "905A9545-63A0-45D2-B29B-6AF3BBCD5EC5";
    }

    private static byte[] aesEcbDecrypt(byte[] key, byte[] data) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, 0, key.length, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills a 16-byte block with random bytes first, so any bytes that the timestamp and label
     * don't overwrite stay random. The label is written from offset 4, at most 12 bytes, before
     * the block is run through AES-ECB decryption with key.
     */
    static byte[] buildNonce(byte[] key, long timestamp, String label) {
        byte[] data = new byte[16];
        ByteUtil.randomFill(data, 0, 16);
        ByteUtil.writeBigEndian(1, data, 0, timestamp);
        ByteUtil.writeString(data, 4, label, 12);
        return aesEcbDecrypt(key, data);
    }

    static byte[] aesEcbEncrypt(byte[] key, byte[] data) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, 0, key.length, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A 16-byte key gets the 16-byte constant; any other length gets the 32-byte constant, which
     * mixKeys combines with the key.
     */
    static byte[] defaultKey(byte[] key) {
        if (key.length == 16) {
            return ArgumentValidator.hexToBytes("456E63204B657931456E63204B657932");
        }
        return ArgumentValidator.hexToBytes("52A05CEC7EE64568B2BB3B58303AE7E869D2089825BB426FA47FA83251B48711");
    }

    /**
     * The data is first combined with iv through deriveIv, and then encrypted with CBC and no
     * padding, so the result must be block-aligned or the call returns null.
     */
    static byte[] encryptAesCbc(byte[] key, byte[] iv, byte[] data) {
        byte[] newIv = ByteUtil.deriveIv(data, iv);
        return aesCipher(key, iv, newIv, Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding");
    }

    /**
     * keystreamDecrypt overwrites nonce in place, so a caller that needs the starting nonce again
     * must pass a copy.
     */
    static byte[] transformBlock(byte[] seed, byte[] nonce, byte[] data) {
        byte[] key = ByteUtil.mixKeys(seed, defaultKey(seed));
        ArgumentValidator.validate(nonce);
        return keystreamDecrypt(key, nonce, data, data.length);
    }

    /**
     * When preserveFirstByte is set, byte 0 passes through unchanged and only the rest is
     * transformed; with 5 input bytes, output[0] is input[0] and bytes 1 to 4 come from
     * xorKeystream. With that flag, an input of one byte or none is returned as the same array.
     * xorKeystream also overwrites nonce.
     */
    static byte[] cryptStream(byte[] key, byte[] nonce, boolean preserveFirstByte, byte[] input) {
        byte[] data;
        byte[] output;
        int offset;
        if (!preserveFirstByte || input.length > 1) {
            output = new byte[input.length];
            offset = preserveFirstByte ? 1 : 0;
            data = new byte[input.length - offset];

            if (preserveFirstByte) {
                output[0] = input[0];
                ByteUtil.copyBytes(input, 1, data, 0, data.length);
            } else {
                ByteUtil.copyBytes(input, 0, data, 0, data.length);
            }

            byte[] mixedKey = defaultKey(key);
            byte[] mixed = ByteUtil.mixKeys(key, mixedKey);
            ArgumentValidator.validate(nonce);
            byte[] xored = xorKeystream(mixed, nonce, data, data.length);
            ByteUtil.copyBytes(xored, 0, output, offset, xored.length);
            return output;
        } else {
            return input;
        }
    }

    /**
     * The transformation string serves as both the key algorithm and the cipher. Plain "AES" is
     * ECB with PKCS5 padding, so a 16-byte block encrypts to 32 bytes; keeping the first
     * data.length bytes leaves just the encrypted block.
     */
    private static byte[] aesTransform(byte[] key, byte[] data, String transformation) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, 0, key.length, transformation);
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] result = cipher.doFinal(data);
            int length = data.length;
            byte[] truncated = new byte[length];
            System.arraycopy(result, 0, truncated, 0, length);
            return truncated;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each round encrypts the 16-byte iv and XORs its first 8 keystream bytes with the next 8
     * input bytes. The iv is then shifted: its first half takes keystream bytes 8 to 15, and its
     * second half takes the new output bytes. The iv array is changed in place and must have at
     * least 16 bytes.
     */
    static byte[] xorKeystream(byte[] key, byte[] iv, byte[] input, int length) {
        byte[] result = new byte[length];

        // The round count is length divided by 8, rounded up: a length of 20 gives blocks 2, so 3
        // rounds; 16 gives blocks 1, so 2 rounds; 0 gives -1, so no rounds and an empty result.
        int blocks = length / 8;
        if (length % 8 == 0) {
            blocks--;
        }

        for (int i = 0; i <= blocks; i++) {
            byte[] copy = new byte[iv.length];
            ByteUtil.copyBytes(iv, 0, copy, 0, copy.length);
            byte[] keystream = aesTransform(key, copy, "AES");

            for (int j = 0; j < 8; j++) {
                int idx = j + 8;
                iv[j] = keystream[idx];

                int pos = (i * 8) + j;
                if (pos < length) {
                    iv[idx] = (byte)((input[pos] ^ keystream[j]) & 0xFF);
                    result[pos] = iv[idx];
                } else {
                    // Past the end of the input, the feedback half is zeroed, matching
                    // keystreamDecrypt, which feeds 0 there.
                    iv[idx] = 0;
                }
            }
        }

        return result;
    }

    /**
     * Reverses xorKeystream: the same key and starting nonce rebuild the same keystream, because
     * here the input bytes are what feed back into the nonce's second half. The nonce is changed
     * in place and must have at least 16 bytes.
     */
    static byte[] keystreamDecrypt(byte[] key, byte[] nonce, byte[] data, int length) {
        int i;
        int j;
        byte[] block;
        int m = nonce.length;

        int blocks = length / 8;
        if (length % 8 == 0) {
            blocks--;
        }

        byte[] result = new byte[length];

        for (i = 0; i <= blocks; i++) {
            block = new byte[m];
            ByteUtil.copyBytes(nonce, 0, block, 0, block.length);
            byte[] keyBytes = aesTransform(key, block, "AES");

            for (j = 0; j < 8; j++) {
                byte value = 0;
                int index = (i * 8) + j;
                if (index < length) {
                    value = data[index];
                    result[index] = (byte)((keyBytes[j] ^ value) & 0xFF);
                }

                nonce[j] = keyBytes[j + 8];
                nonce[j + 8] = value;
            }
        }

        return result;
    }

    /**
     * The frame is a 2-byte counter, then the CFB ciphertext, then a 2-byte check value computed
     * over everything before it.
     */
    static CryptoResult unpackMessage(CryptoState state, byte[] message) {
        Integer prevCounter;
        byte[] contentKey;
        byte[] nonce;

        // Four bytes is the smallest frame, a counter and a check around an empty ciphertext.
        if (message.length < 4) {
            return new CryptoResult(null, 39426);
        }

        int counter = ByteUtil.readBigEndian(1, message, 0);
        byte[] key = state.sessionKey;
        byte[] seed = state.sessionNonce;
        prevCounter = state.lastSequence;

        // The nonce is the session nonce with its last two bytes mixed with this frame's counter,
        // as in packMessage.
        nonce = padWithCounter(seed, counter);

        // A counter of 0 with a 32-byte session key switches to an all-0xFF nonce and an all-0xFF
        // content key in place of the session values.
        if (counter == 0 && key.length == 32) {
            nonce = new byte[16];
            ByteUtil.fillBytes(nonce, 0, 16, (byte)-1);

            contentKey = new byte[32];
            ByteUtil.fillBytes(contentKey, 0, 32, (byte)-1);
        } else {
            contentKey = key;
        }

        int checksum = ByteUtil.readBigEndian(1, message, message.length - 2);

        int n = message.length - 4;

        byte[] content = new byte[n];
        ByteUtil.copyBytes(message, 2, content, 0, content.length);

        // The check is recomputed over the counter and ciphertext, which is every byte except the
        // trailing two.
        int padded = message.length - 2;
        byte[] padding = new byte[padded];
        ByteUtil.copyBytes(message, 0, padding, 0, padding.length);
        int mac = decryptVersion(ByteUtil.mixKeys(contentKey, defaultMacKey(key)), nonce, padding);

        // The check is tested before the counter, so a tampered frame reports 39474 and a
        // well-formed replay reports 39475. For example, with lastSequence 5, counter 5 is
        // rejected and counter 6 is decrypted and stored.
        if (checksum != mac) {
            return new CryptoResult(null, 39474);
        } else if (prevCounter == null || counter > prevCounter) {
            byte[] cipherKey = ByteUtil.mixKeys(contentKey, defaultKey(key));
            byte[] plaintext = decryptCfb(cipherKey, nonce, content);
            // lastSequence moves only after a frame passes both tests, so rejected frames never
            // change the state.
            state.setLastSequence(counter);
            return new CryptoResult(plaintext, 0);
        } else {
            return new CryptoResult(null, 39475);
        }
    }

    /**
     * Passes its first argument to encryptAesCbc as the key, its second as the IV and its third as
     * the data, and reads a value from the start of the last 16-byte block. It returns 0 on null
     * input or cipher failure.
     */
    static int decryptVersion(byte[] iv, byte[] data, byte[] key) {
        if (iv != null && data != null && key != null) {
            byte[] result = encryptAesCbc(iv, data, key);
            return result == null ? 0 : ByteUtil.readBigEndian(1, result, result.length - 16);
        }
        return 0;
    }

    /**
     * CFB without padding keeps the ciphertext the same length as the data, so 10 bytes of data
     * give a 14-byte frame. The check covers the counter and the ciphertext and is keyed with the
     * frame's own nonce.
     */
    static byte[] packMessage(CryptoState state, byte[] data) {
        byte[] key = state.sessionKey;
        byte[] seed = state.sessionNonce;
        int counter = state.sequence;

        byte[] keyMaterial = ByteUtil.mixKeys(key, defaultKey(key));
        byte[] nonce = padWithCounter(seed, counter);

        byte[] encrypted = encryptCfb(keyMaterial, nonce, data);
        int n = encrypted.length;

        byte[] message = new byte[n + 2];
        ByteUtil.writeBigEndian(1, message, 0, counter);
        ByteUtil.copyBytes(encrypted, 0, message, 2, encrypted.length);

        byte[] macKey = defaultMacKey(key);
        macKey = ByteUtil.mixKeys(key, macKey);
        int mac = decryptVersion(macKey, nonce, message);

        byte[] result = new byte[n + 4];
        ByteUtil.copyBytes(message, 0, result, 0, message.length);
        ByteUtil.writeBigEndian(1, result, message.length, mac);

        // The sequence advances only after the frame is built, so every frame carries the counter
        // that was current when it was packed.
        state.advanceSequence();
        return result;
    }

    /**
     * Returns a copy of data with its last two bytes replaced by mixKeys of those bytes and the
     * counter's two bytes; data must have at least 2 bytes and is not modified.
     */
    private static byte[] padWithCounter(byte[] data, int tail) {
        byte[] counter = new byte[2];
        ByteUtil.writeBigEndian(1, counter, 0, tail);

        byte[] tailSegment = new byte[2];
        ByteUtil.copyBytes(data, data.length - 2, tailSegment, 0, 2);

        byte[] result = new byte[data.length];
        ByteUtil.copyBytes(data, 0, result, 0, result.length);

        byte[] mixed = ByteUtil.mixKeys(tailSegment, counter);
        ByteUtil.copyBytes(mixed, 0, result, result.length - 2, 2);
        return result;
    }

    static byte[] encryptCfb(byte[] key, byte[] nonce, byte[] data) {
        return aesCipher(key, nonce, data, Cipher.ENCRYPT_MODE, "AES/CFB/NoPadding");
    }

    static byte[] defaultMacKey(byte[] key) {
        if (key.length == 16) {
            return ArgumentValidator.hexToBytes("4D4143204B4559314D4143204B455932");
        }
        return ArgumentValidator.hexToBytes("D63EA69A3721409980EE5ACD5D564F8907A18175C19A4F3797DBD8D2EECF2BC5");
    }

    static String encodeBase64(byte[] key, byte[] nonce, byte[] data) {
        // Flag 2 is Base64.NO_WRAP, which gives a single line with no line breaks.
        return Base64.encodeToString(encryptCbcZero(key, nonce, data), 2);
    }

    /**
     * Sums the signed bytes of key and seed and keeps the low 7 bits as a rotation amount from 0
     * to 127; a sum of -3 gives 125. The block holds two length fields and then up to 14 label
     * bytes. Each rotated key byte is XORed with the matching seed and block bytes, and the first
     * 16 bytes are returned.
     */
    static byte[] computeMac(byte[] seed, byte[] key, String label) {
        byte[] block = new byte[16];
        int sum = 0;

        for (byte b : key) {
            sum += b;
        }
        for (byte b : seed) {
            sum += b;
        }

        int index = sum & 0x7F;
        byte[] rotated = ByteUtil.rotateBytes(key, index);

        int offset = ByteUtil.writeLength(block, 0, 0);
        offset += ByteUtil.writeLength(block, offset, label.length());
        ByteUtil.writeString(block, offset, label, 14);

        for (int i = 0; i < key.length; i++) {
            rotated[i] = (byte)((rotated[i] ^ seed[i]) ^ block[i]);
        }

        byte[] result = new byte[16];
        System.arraycopy(rotated, 0, result, 0, result.length);
        return result;
    }

    static byte[] decryptCfb(byte[] key, byte[] nonce, byte[] data) {
        return aesCipher(key, nonce, data, Cipher.DECRYPT_MODE, "AES/CFB/NoPadding");
    }

    /**
     * true selects zero-byte padding and false selects no padding; both modes need block-aligned
     * ciphertext.
     */
    static byte[] decryptMode(byte[] key, byte[] nonce, byte[] data, boolean zeroPadding) {
        return zeroPadding ? aesCbcZeroPad(key, nonce, data, Cipher.DECRYPT_MODE)
                : aesCipher(key, nonce, data, Cipher.DECRYPT_MODE, "AES/CBC/NoPadding");
    }

    static String decryptBase64(byte[] key, byte[] nonce, String data, boolean compress) {
        byte[] decoded = Base64.decode(data, 2);
        return decryptToString(key, nonce, decoded, compress);
    }

    /**
     * The compress flag also picks the padding: compressed data is decrypted without padding and
     * then gunzipped, while plain data uses the zero-byte mode. A null from either step yields
     * null.
     */
    static String decryptToString(byte[] key, byte[] nonce, byte[] data, boolean compress) {
        byte[] decrypted = decryptMode(key, nonce, data, !compress);
        if (compress) {
            decrypted = GzipCodec.decompress(decrypted);
        }

        return decrypted == null ? null : ArgumentValidator.bytesToUtf8String(decrypted);
    }

    /**
     * Encodes as UTF-8, gzips if requested, encrypts with CBC and zero-byte padding, and returns
     * single-line Base64.
     */
    static String encryptString(byte[] key, byte[] nonce, String value, boolean compress) {
        byte[] data = ArgumentValidator.utf8Bytes(value);
        if (compress) {
            data = GzipCodec.compress(data);
        }

        return encodeBase64(key, nonce, data);
    }

    static byte[] hashUtf16(String value) {
        try {
            byte[] data = toUtf16Bytes(value);
            return sha256(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Little-endian UTF-16 without a byte-order mark, two bytes per basic character, so "ab"
     * becomes 4 bytes; a null value returns null.
     */
    static byte[] toUtf16Bytes(String value) {
        try {
            byte[] raw = value.getBytes("UTF-16LE");
            byte[] result = new byte[raw.length];
            ByteUtil.copyBytes(raw, 0, result, 0, result.length);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * ECB-encrypts data to get a keystream and XORs its first 8 bytes with nonce; data must be
     * block-aligned and nonce at least 8 bytes.
     */
    static byte[] xorFirst8Bytes(byte[] key, byte[] data, byte[] nonce) {
        byte[] keystream = aesEcbEncrypt(key, data);

        byte[] result = new byte[8];
        for (int i = 0; i < 8; i++) {
            result[i] = (byte)((nonce[i] ^ keystream[i]) & 0xFF);
        }

        return result;
    }

    /**
     * Uses the Commons Codec decoder and turns any failure into null.
     */
    static byte[] decodeBase32(String value) {
        try {
            Base32 base32 = new Base32();
            return base32.decode(value);
        } catch (Exception e) {
            return null;
        }
    }
}
