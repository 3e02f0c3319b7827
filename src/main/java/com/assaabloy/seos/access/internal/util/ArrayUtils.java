package com.assaabloy.seos.access.internal.util;

/** Defensive copies of byte arrays (null stays null). */
public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static byte[] copy(byte[] data) {
        return data == null ? null : data.clone();
    }
}
