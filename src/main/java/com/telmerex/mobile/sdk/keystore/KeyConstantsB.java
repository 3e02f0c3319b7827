/*
 * Holds eighteen package-private 32-byte static arrays, twice the length of those in
 * KeyConstantsA, in an abstract class that cannot be instantiated directly. Each field is final,
 * so the reference cannot be reassigned, but code in the same package can still write into the
 * array's bytes.
 */
package com.telmerex.mobile.sdk.keystore;

abstract class KeyConstantsB {
    static final byte[] keyPart1 = new byte[32];

    static final byte[] keyPart2 = new byte[32];

    static final byte[] keyPart3 = new byte[32];

    static final byte[] keyPart4 = new byte[32];

    static final byte[] keyPart5 = new byte[32];

    static final byte[] keyPart6 = new byte[32];

    static final byte[] keyPart7 = new byte[32];

    static final byte[] keyPart8 = new byte[32];

    static final byte[] keyPart9 = new byte[32];

    static final byte[] keyPart10 = new byte[32];

    static final byte[] keyPart11 = new byte[32];

    static final byte[] keyPart12 = new byte[32];

    static final byte[] keyPart13 = new byte[32];

    static final byte[] keyPart14 = new byte[32];

    static final byte[] keyPart15 = new byte[32];

    static final byte[] keyPart16 = new byte[32];

    static final byte[] keyPart17 = new byte[32];

    static final byte[] keyPart18 = new byte[32];
}
