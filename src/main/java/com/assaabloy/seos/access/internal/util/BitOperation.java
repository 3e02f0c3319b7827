package com.assaabloy.seos.access.internal.util;

/** Bit tests on single bytes; bit 0 is the least significant bit. */
public final class BitOperation {
    private BitOperation() {
    }

    public static boolean isBitSet(byte value, int bit) {
        return ((value >> bit) & 1) != 0;
    }
}
