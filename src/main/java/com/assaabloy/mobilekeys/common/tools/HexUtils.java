package com.assaabloy.mobilekeys.common.tools;

/** Hex conversion of byte arrays (same rules as the Seos library's HexUtils). */
public final class HexUtils {
    private HexUtils() {
    }

    public static String toHex(byte[] data) {
        return com.assaabloy.seos.access.internal.util.HexUtils.toHex(data);
    }

    public static byte[] toBytes(String hex) {
        return com.assaabloy.seos.access.internal.util.HexUtils.toBytes(hex);
    }
}
