package com.telmerex.mobile.sdk.util;

import java.security.MessageDigest;
import java.util.zip.CRC32;

/**
 * Big endian number, hex and checksum helpers of the plugin file store.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    public static int bytesToInt(byte[] data) {
        return (int) bytesToUInt32(data);
    }

    public static int bytesToUInt16(byte[] data) {
        return ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
    }

    public static long bytesToUInt32(byte[] data) {
        return ((long) (data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
    }

    public static byte[] uint16ToBytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] uint32ToBytes(long value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] uint32ToBytes(int value) {
        return uint32ToBytes(value & 0xFFFFFFFFL);
    }

    /** CRC-32 of the data (its low 32 bits as int). */
    public static int computeCrc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }

    /** Precondition of a file content: the SHA-256 of the data. */
    public static byte[] computePrecondition(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /** Bytes of a hex string; null when the string is not hex. */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
