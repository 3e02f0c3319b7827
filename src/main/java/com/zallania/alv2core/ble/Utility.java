/*
 * Static helpers for the BLE code: big-endian conversions between bytes, hex text and numbers,
 * AES/CBC encryption and decryption, reading resources and streams into memory, random bytes,
 * padding, and small Android UI and thread helpers. Several helpers swallow failures and return an
 * empty array or null instead of throwing.
 */
package com.zallania.alv2core.ble;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// ユーティリティ関数クラス
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class Utility {
    private static final String TAG = "Utility";

    // HEXデータの文字列化
    public static String byteToHex(byte[] data) {
        // A null array yields the text "null" rather than throwing; each byte becomes two
        // uppercase digits, e.g. {0x0A, (byte)0xFF} gives "0AFF".
        if (data == null) {
            return "null";
        }

        StringBuilder sb = new StringBuilder();
        for (byte datum : data) {
            sb.append(String.format("%02X", datum));
        }
        return sb.toString();
    }

    // HEXデータの文字列化
    public static String byteToHex(byte[] data, int start, int len) {
        // The caller must keep start+len within the array, or an index exception is thrown.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02X", data[start + i]));
        }
        return sb.toString();
    }

    // バイト変換(無符号)
    public static int byteToInt(byte b) {
        // Masking undoes sign extension, e.g. (byte)0xFF gives 255 instead of -1.
        int ib = 0xff & b;
        return ib;
    }

    // バイト変換(無符号)
    public static int byteToInt(byte[] data, int offset) {
        // Big-endian: bytes 12 34 56 78 give 0x12345678; a first byte of 0x80 or more gives a
        // negative int.
        int result = ((0xff & data[offset]) << 24) |
                ((0xff & data[offset + 1]) << 16) |
                ((0xff & data[offset + 2]) << 8) |
                (0xff & data[offset + 3]);
        return result;
    }

    public static int byteToInt(byte[] data, int offset, int bytes) {
        int ret = 0;
        // Only widths 4 and 2 are handled and any other width returns 0; two bytes FF FE give
        // 65534.
        if (bytes == 4) {                       //DWORD
            ret = ((0xff & data[offset]) << 24) |
                    ((0xff & data[offset + 1]) << 16) |
                    ((0xff & data[offset + 2]) << 8) |
                    (0xff & data[offset + 3]);
        } else if (bytes == 2) {                //WORD
            ret = ((0xff & data[offset]) << 8) |
                    (0xff & data[offset + 1]);
        }
        return ret;
    }

    public static long byteToLong(byte[] data, int offset) {
        // The 0xffL mask keeps each shift in 64-bit arithmetic, so the upper bytes are not lost.
        long ret = ((0xffL & data[offset]) << 56) |
                ((0xffL & data[offset + 1]) << 48) |
                ((0xffL & data[offset + 2]) << 40) |
                ((0xffL & data[offset + 3]) << 32) |
                ((0xffL & data[offset + 4]) << 24) |
                ((0xffL & data[offset + 5]) << 16) |
                ((0xffL & data[offset + 6]) << 8) |
                (0xffL & data[offset + 7]);
        return ret;
    }

    public static byte[] crypt(CryptMode mode, byte[] pwd, byte[] iv, byte[] data) {
        // Null or empty data or key returns an empty array instead of throwing.
        if (data == null || data.length < 1) {
            return new byte[0];
        }

        if (pwd == null || pwd.length < 1) {
            return new byte[0];
        } else if (pwd.length < 1) {
            return new byte[0];
        }
        try {
            // With PKCS#7 padding a 20-byte plaintext encrypts to 32 bytes, and decryption strips
            // the padding again.
            Cipher cipher = Cipher.getInstance("AES/CBC/pkcs7padding");

            SecretKeySpec secretKeySpec = new SecretKeySpec(pwd, "AES");
            // The key must be 16, 24 or 32 bytes and the iv 16; other sizes, or a null iv, throw
            // inside the try.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            // Any mode other than Encrypt decrypts.
            if (mode == CryptMode.Encrypt) {
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            }

            byte[] newPlainText = cipher.doFinal(data);

            return newPlainText;
        } catch (Exception e) {
            e.getLocalizedMessage();
            return new byte[0];
        }
    }

    public static byte[] getResource(Context context, int resourceId) {
        try {
            InputStream is = context.getResources().openRawResource(resourceId);
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            byte[] temp = new byte[1024];
            int size = 0;
            // Reads 1 KB chunks until read returns -1; any exception leads to a null return.
            while ((size = is.read(temp)) >= 0) {
                ba.write(temp, 0, size);
            }
            byte[] buff = ba.toByteArray();
            ba.close();
            is.close();

            return buff;
        } catch (Exception ex) {
            Log.getStackTraceString(ex);
        }
        return null;
    }

    public static String getUTF8String(byte[] data) {
        int i;
        // Stops at the first zero byte, so NUL-terminated buffers convert only up to the
        // terminator; with no zero the whole array is used.
        for (i = 0; i < data.length; i++) {
            if (data[i] == 0) {
                break;
            }
        }
        return new String(data, 0, i);
    }

    //HEXデータを保持するバイト配列を返す
    public static byte[] hexToByte(String hexStr) {
        // Strips "0x" and any non-hex character, so "0x1A 2b" gives {0x1A, 0x2B}; an odd digit
        // count gets a leading zero, so "ABC" gives {0x0A, 0xBC}.
        String baseStr = hexStr.replace("0x", "");
        baseStr = baseStr.replaceAll("[^0-9a-fA-F]", "");
        if (baseStr.length() % 2 != 0) {
            baseStr = "0" + baseStr;
        }

        byte[] data = new byte[baseStr.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(baseStr.substring(i * 2, i * 2 + 2), 16);
        }

        return data;
    }

    public static void hideIme(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static boolean isNullOrEmpty(String str) {

        if (str == null) {
            return true;
        }

        // Strings of only whitespace count as empty.
        String trimmed = str.trim();

        return trimmed.length() == 0;
    }

    public static byte[] makeRandomBytes(int size) {
        SecureRandom random = null;
        try {
            // Prefers the platform's strong SecureRandom and falls back to the default one when
            // none is available.
            random = SecureRandom.getInstanceStrong();
        } catch (NoSuchAlgorithmException e) {
            random = new SecureRandom();
        }
        byte[] key = new byte[size];

        random.nextBytes(key);

        return key;
    }

    /*
     * 左パディング付き文字列を返す
     */
    public static String paddingString(String str, char add, int length) {
        // If str is already at least length long, no padding is added and str is not cut; e.g.
        // ("7", '0', 3) gives "007".
        int paddingCnt = length - str.length();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < paddingCnt; i++) {
            sb.append(add);
        }
        sb.append(str);

        return sb.toString();
    }

    /*
     * InputStreamより文字列取得する
     */
    public static String readStringStream(InputStream is) throws IOException {
        // Reads the whole stream into memory and decodes it as UTF-8; both streams are closed even
        // when reading throws.
        int SIZE_BUF = 1000;
        String result = "";
        int readSize = 0;
        //ストリームを読み込む
        ByteArrayOutputStream bo = new ByteArrayOutputStream(10000);
        BufferedInputStream bis = new BufferedInputStream(is);
        try {
            byte[] bytes = new byte[SIZE_BUF];
            while ((readSize = bis.read(bytes, 0, SIZE_BUF)) >= 0) {
                bo.write(bytes, 0, readSize);
            }

            result = bo.toString("UTF-8");
        } finally {
            bo.close();
            bis.close();
        }
        return result;
    }

    public static void setIntToByte(byte[] data, int offset, long value, int bytes) {
        // Writes value big-endian and drops higher bits, e.g. 0x12345 with width 2 gives 23 45;
        // other widths leave data unchanged.
        if (bytes == 2) {                //WORD
            data[offset] = (byte) (value >> 8);
            data[offset + 1] = (byte) value;
        } else if (bytes == 4) {         //DWORD
            data[offset] = (byte) (value >> 24);
            data[offset + 1] = (byte) (value >> 16);
            data[offset + 2] = (byte) (value >> 8);
            data[offset + 3] = (byte) value;
        }
    }

    public static void sleep(long time) {
        try {
            // An interrupt is swallowed, so the sleep may end early and the thread's interrupt
            // flag stays cleared.
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }

    private static final int BUFFER_LEN = 1000;
}
