package com.assaabloy.seos.access.crypto;

/** The hash functions used for key derivation. */
public enum HashAlgorithm {
    SHA_1((byte) 0x06),
    SHA_256((byte) 0x07);

    private final byte algorithmId;

    HashAlgorithm(byte algorithmId) {
        this.algorithmId = algorithmId;
    }

    public byte algorithmId() {
        return algorithmId;
    }

    public static HashAlgorithm fromId(int id) {
        for (HashAlgorithm a : values()) {
            if (a.algorithmId == (byte) id) {
                return a;
            }
        }
        throw new IllegalArgumentException("Unknown hash algorithm " + id);
    }
}
