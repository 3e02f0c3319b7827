package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.commands.SeosObjects;

import java.io.IOException;
import java.util.Arrays;

/** Reads consecutive BER-TLV encoded Seos objects from a byte array. */
public class SeosInputStream {
    private final byte[] data;
    private int position;

    public SeosInputStream(byte[] data) {
        this.data = data == null ? new byte[0] : data.clone();
    }

    /** The next object, or null at the end of the data. */
    public SeosObject readObject() throws IOException {
        if (position >= data.length) {
            return null;
        }
        int tag = next();
        if ((tag & 0x1F) == 0x1F) {
            int b;
            do {
                b = next();
                tag = (tag << 8) | b;
            } while ((b & 0x80) != 0);
        }
        int length = next();
        if (length > 0x80) {
            int count = length & 0x7F;
            if (count > 3) {
                throw new IOException("Unsupported length field");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | next();
            }
        } else if (length == 0x80) {
            throw new IOException("Indefinite length is not supported");
        }
        if (position + length > data.length) {
            throw new IOException("Value runs past the end of the data");
        }
        byte[] value = Arrays.copyOfRange(data, position, position + length);
        position += length;
        return SeosObjects.create(new SeosTag(tag), value);
    }

    private int next() throws IOException {
        if (position >= data.length) {
            throw new IOException("Unexpected end of TLV data");
        }
        return data[position++] & 0xFF;
    }
}
