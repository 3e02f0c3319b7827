package app.keystore;

import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

/**
 * This class is a buffer that contains a piece of arbitrary data to be used as key material. The
 * buffer cannot be resized once loaded with its initial material.
 * 
 */
public final class KeyBuffer {

    private byte[] value;

    private byte type;

    private boolean initialized;

    public KeyBuffer() {
        // Memory type 0 reaches the default branch of load, so the array is a plain Java array.
        this((byte) 0);
    }

    public KeyBuffer(byte memoryType) {
        initialized = false;
        type = memoryType;
    }

    public KeyBuffer(BigInteger bigInteger) {
        // toByteArray is two's complement, so a value with its top bit set gains a leading zero
        // byte; 255 gives two bytes.
        this(bigInteger.toByteArray(), (short) 0, (short) bigInteger.toByteArray().length);
    }

    /**
     * type keeps its default of 0 here, so load allocates a plain array.
     */
    public KeyBuffer(byte[] keyMaterial, short offset, short length) {
        load(keyMaterial, offset, length);
    }

    /**
     * Returns a copy of the raw contents of this buffer.
     */
    public byte[] toByteArray(byte memoryType) {
        if (!initialized) {
            ApduException.fail((short) 2);
        }

        byte[] out = Memory.allocate((short) value.length, memoryType);
        copyTo(out, (short) 0);

        return out;
    }

    public void setBytes(byte[] input) {
        load(input, (short) 0, (short) input.length);
    }

    /**
     * Clears this buffer, overwriting its contents with zeros.
     */
    public void clear() {
        // A never-loaded buffer has no array, and only the flag is reset. The array keeps its
        // size, so later loads reuse it.
        if (value != null) {
            ArrayOps.fillBytes(value, (short) 0, (short) value.length, (byte) 0);
        }
        initialized = false;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns the contents of this buffer as a {@link BigInteger}.
     */
    public BigInteger toBigInteger() {
        if (!initialized) {
            ApduException.fail((short) 2);
        }

        // Read as unsigned, so the zero padding added by setBigInteger does not change the value.
        return BigIntegers.fromUnsignedByteArray(value);
    }

    public void setBigInteger(BigInteger input) {
        // Always writes exactly 32 bytes, left-padded with zeros. A value needing more than 32
        // bytes is rejected by BigIntegers.
        setBytes(BigIntegers.asUnsignedByteArray(32, input));
    }

    /**
     * Copies the given range of the input into this buffer, allocating the buffer with the given
     * length on first use.
     */
    public void load(byte[] keyMaterial, short offset, short length) {
        // The array is sized by the first load only. Later loads copy into it from index 0 and
        // must not be longer.
        if (value == null) {
            switch (type) {
            // Memory types 1 and 2 both allocate with type 2.
            case 1:
                value = Memory.allocate(length, (byte) 2);
                break;

            case 2:
                value = Memory.allocate(length, (byte) 2);
                break;

            default:
                value = new byte[length];
            }
        }

        ArrayOps.copyRange(keyMaterial, offset, value, (short) 0, length);
        initialized = true;
    }

    /**
     * Copies the contents of this buffer into the given output buffer at the given offset.
     * 
     * @return the number of bytes copied
     */
    public short copyTo(byte[] buffer, short offset) {
        if (!initialized) {
            ApduException.fail((short) 2);
        }

        // Needs value.length bytes from offset; a 65-byte value at offset 10 needs an output of at
        // least 75 bytes.
        if (buffer.length - offset < value.length) {
            ApduException.fail((short) 1);
        }

        ArrayOps.copyRange(value, (short) 0, buffer, offset, (short) value.length);
        return (short) value.length;
    }


    public void setBytes(byte[] input, short offset, short length) {
        load(input, offset, length);
    }

    public short getBytes(byte[] buffer, short offset) {
        return copyTo(buffer, offset);
    }

    public boolean isSet() {
        return isInitialized();
    }

    public BigInteger getValue() {
        return toBigInteger();
    }

    public void setValue(BigInteger input) {
        // Unlike setBigInteger this uses the minimal unsigned length, so a first call here fixes
        // the array to that length.
        setBytes(BigIntegers.asUnsignedByteArray(input));
    }
}
