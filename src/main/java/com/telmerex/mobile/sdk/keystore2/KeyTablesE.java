/*
 * Holds nine package-visible static final byte arrays of 16 bytes each, allocated once in the
 * static initializer.
 */
package com.telmerex.mobile.sdk.keystore2;

abstract class KeyTablesE {
    static final byte[] keyTableA;

    static final byte[] keyTableB;

    static final byte[] keyTableC;

    static final byte[] keyTableD;

    static final byte[] keyTableE;

    static final byte[] keyTableF;

    static final byte[] keyTableG;

    static final byte[] keyTableH;

    static final byte[] keyTableI;

    static {
        // Each array is created at class initialization and stays the same instance afterwards;
        // final fixes the reference but not the contents.
        keyTableA = new byte[16];
        keyTableB = new byte[16];
        keyTableC = new byte[16];
        keyTableD = new byte[16];
        keyTableE = new byte[16];
        keyTableF = new byte[16];
        keyTableG = new byte[16];
        keyTableH = new byte[16];
        keyTableI = new byte[16];
    }
}
