/*
 * Holds eighteen package-visible static final byte arrays of 32 bytes each, allocated once in the
 * static initializer; the class is abstract and declares no constructor or method.
 */
package com.telmerex.mobile.sdk.keystore2;

abstract class KeyTablesF {
    static final byte[] keyTableA;

    static final byte[] keyTableB;

    static final byte[] keyTableC;

    static final byte[] keyTableD;

    static final byte[] keyTableE;

    static final byte[] keyTableF;

    static final byte[] keyTableG;

    static final byte[] keyTableH;

    static final byte[] keyTableI;

    static final byte[] keyTableJ;

    static final byte[] keyTableK;

    static final byte[] keyTableL;

    static final byte[] keyTableM;

    static final byte[] keyTableN;

    static final byte[] keyTableO;

    static final byte[] keyTableP;

    static final byte[] keyTableQ;

    static final byte[] keyTableR;

    static {
        // Each table is allocated here when the class is initialised; final keeps the reference
        // fixed, but array elements can still be written by any code in the package.
        keyTableA = new byte[32];
        keyTableB = new byte[32];
        keyTableC = new byte[32];
        keyTableD = new byte[32];
        keyTableE = new byte[32];
        keyTableF = new byte[32];
        keyTableG = new byte[32];
        keyTableH = new byte[32];
        keyTableI = new byte[32];
        keyTableJ = new byte[32];
        keyTableK = new byte[32];
        keyTableL = new byte[32];
        keyTableM = new byte[32];
        keyTableN = new byte[32];
        keyTableO = new byte[32];
        keyTableP = new byte[32];
        keyTableQ = new byte[32];
        keyTableR = new byte[32];
    }
}
