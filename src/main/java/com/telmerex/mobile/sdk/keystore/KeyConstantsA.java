/*
 * Holds nine package-private 16-byte static arrays in an abstract class, so they are reached
 * through the class name; final fixes each reference, not the bytes inside.
 */
package com.telmerex.mobile.sdk.keystore;

abstract class KeyConstantsA {
    static final byte[] keyPart1 = new byte[16];

    static final byte[] keyPart2 = new byte[16];

    static final byte[] keyPart3 = new byte[16];

    static final byte[] keyPart4 = new byte[16];

    static final byte[] keyPart5 = new byte[16];

    static final byte[] keyPart6 = new byte[16];

    static final byte[] keyPart7 = new byte[16];

    static final byte[] keyPart8 = new byte[16];

    static final byte[] keyPart9 = new byte[16];

}
