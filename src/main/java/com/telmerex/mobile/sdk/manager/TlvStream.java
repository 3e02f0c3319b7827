/*
 * Parses and builds TLV byte sequences with a one-byte tag and a one-byte length. load copies the
 * input into a direct big-endian buffer, and readTlv then scans from the start for the first
 * record with the requested tag, so load must be called before any read. The static encoders build
 * records without a stream.
 */
package com.telmerex.mobile.sdk.manager;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TlvStream {

    private ByteBuffer buffer = null;

    public void load(byte[] input) throws TlvException {
        if (input == null) {
            throw new TlvException("Stream is not valid");
        }
        this.buffer = ByteBuffer.allocateDirect(input.length);
        this.buffer.order(ByteOrder.BIG_ENDIAN);
        this.buffer.put(input);
    }

    public TlvRecord readTlv(int tagType) throws TlvException {
        if (this.buffer == null) {
            throw new TlvException("TlvStream not initialized.");
        }
        ((Buffer) this.buffer).rewind();
        try {
            TlvRecord rec;
            do {
                rec = readNext();
            } while (rec.getTag() != tagType);
            return rec;
        } catch (BufferUnderflowException ex) {
            throw new TlvException(ex);
        }
    }

    public static byte[] encodeTlv(int type, byte[] data) {
        byte[] ret = new byte[(data.length + 2)];
        ret[0] = (byte) (type & 255);
        // The length field is a single byte holding data.length & 255.
        ret[1] = (byte) (data.length & 255);
        System.arraycopy(data, 0, ret, 2, data.length);
        return ret;
    }

    public static byte[] encodeTlvInt(int type, int value) {
        // Example: type 0x10 and value 0x1234 give {0x10, 2, 0x12, 0x34}; only the low 16 bits of
        // value are kept, high byte first.
        return new byte[]{(byte) (type & 255), (byte) 2, (byte) ((value >> 8) & 255), (byte) (value & 255)};
    }

    private TlvRecord readNext() throws TlvException {
        try {
            int type = this.buffer.get() & 255;
            int length = this.buffer.get() & 255;
            // The length is read unsigned, from 0 to 255; a declared length longer than the bytes
            // left raises an underflow, reported as TlvException.
            byte[] value = new byte[length];
            this.buffer.get(value, 0, length);
            return new TlvRecord(type, value);
        } catch (BufferUnderflowException ex) {
            throw new TlvException(ex);
        }
    }
}
