package com.assaabloy.seos.access.internal.util;

import java.io.ByteArrayOutputStream;

/** Byte buffer with chainable writes and BER-TLV length encoding. */
public class FluentOutputStream {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public FluentOutputStream write(byte[] data) {
        if (data != null) {
            out.write(data, 0, data.length);
        }
        return this;
    }

    public FluentOutputStream write(byte value) {
        out.write(value);
        return this;
    }

    public FluentOutputStream write(int value) {
        out.write(value);
        return this;
    }

    /** Writes a BER length: short form below 0x80, else 0x81/0x82 followed by the length bytes. */
    public FluentOutputStream writeLength(int length) {
        if (length < 0) {
            throw new IllegalArgumentException("Negative length " + length);
        }
        if (length < 0x80) {
            out.write(length);
        } else if (length <= 0xFF) {
            out.write(0x81);
            out.write(length);
        } else if (length <= 0xFFFF) {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length);
        } else {
            out.write(0x83);
            out.write(length >> 16);
            out.write(length >> 8);
            out.write(length);
        }
        return this;
    }

    /** Writes the length as a plain big-endian number of the given byte count. */
    public FluentOutputStream writeLength(int length, int byteCount) {
        for (int i = byteCount - 1; i >= 0; i--) {
            out.write(length >> (8 * i));
        }
        return this;
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    public int size() {
        return out.size();
    }
}
