package com.brivono.fs.trframework;

import com.google.protobuf.ByteString;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Byte array helpers. Methods whose first argument is an int "order" read or write multi-byte
 * numbers big-endian when it is non-zero and little-endian when it is zero. Writers return the
 * number of bytes written.
 */
final class ByteUtil
{
    private static final SecureRandom random = new SecureRandom();

    private ByteUtil()
    {
    }

    //------------------------------------------------------------------ copying

    static int copy(byte[] source, int sourceOffset, byte[] dest, int destOffset, int count)
    {
        System.arraycopy(source, sourceOffset, dest, destOffset, count);
        return count;
    }

    static int copyBytes(byte[] source, int sourceOffset, byte[] dest, int destOffset, int count)
    {
        return copy(source, sourceOffset, dest, destOffset, count);
    }

    static byte[] copyOf(byte[] source)
    {
        return source == null ? null : source.clone();
    }

    static byte[] slice(byte[] source, int offset, int count)
    {
        if (source == null || offset < 0 || count < 0 || offset + count > source.length)
        {
            return null;
        }
        return Arrays.copyOfRange(source, offset, offset + count);
    }

    static byte[] concat(byte[] first, byte[] second)
    {
        byte[] a = first == null ? new byte[0] : first;
        byte[] b = second == null ? new byte[0] : second;
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    static byte[] combine(byte[] first, byte[] second)
    {
        return concat(first, second);
    }

    static byte[] toByteArray(Object value)
    {
        if (value instanceof byte[])
        {
            return (byte[]) value;
        }
        if (value instanceof ByteString)
        {
            return ((ByteString) value).toByteArray();
        }
        if (value instanceof String)
        {
            return ArgumentValidator.hexToBytes((String) value);
        }
        return null;
    }

    static Long toLong(ByteString value)
    {
        if (value == null || value.isEmpty())
        {
            return 0L;
        }
        long result = 0;
        for (int i = 0; i < value.size() && i < 8; i++)
        {
            result = (result << 8) | (value.byteAt(i) & 0xFF);
        }
        return result;
    }

    static void fill(byte[] dest, int offset, int count, byte value)
    {
        Arrays.fill(dest, offset, offset + count, value);
    }

    static void fillBytes(byte[] dest, int offset, int count, byte value)
    {
        fill(dest, offset, count, value);
    }

    static void clear(byte[] dest, int offset, int count)
    {
        fill(dest, offset, count, (byte) 0);
    }

    static void randomFill(byte[] dest, int offset, int count)
    {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        System.arraycopy(bytes, 0, dest, offset, count);
    }

    //------------------------------------------------------------------ keys

    /** XOR of the key with the mask, the mask repeated over the key's length. */
    static byte[] mixKeys(byte[] key, byte[] mask)
    {
        byte[] result = new byte[key.length];
        for (int i = 0; i < key.length; i++)
        {
            result[i] = (byte) (key[i] ^ mask[i % mask.length]);
        }
        return result;
    }

    /** The first block of data XORed with the IV: the chaining input of the next block. */
    static byte[] deriveIv(byte[] data, byte[] iv)
    {
        byte[] result = new byte[iv.length];
        for (int i = 0; i < iv.length; i++)
        {
            result[i] = (byte) ((i < data.length ? data[i] : 0) ^ iv[i]);
        }
        return result;
    }

    /** The bytes rotated left by count positions. */
    static byte[] rotateBytes(byte[] data, int count)
    {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++)
        {
            result[i] = data[(i + count) % data.length];
        }
        return result;
    }

    //------------------------------------------------------------------ bits

    static boolean hasBit(int value, int mask)
    {
        return (value & mask) == mask;
    }

    static boolean hasBits(int value, int mask)
    {
        return hasBit(value, mask);
    }

    static boolean hasFlag(int value, int mask)
    {
        return hasBit(value, mask);
    }

    static boolean isBitSet(int value, int mask)
    {
        return hasBit(value, mask);
    }

    static boolean isFlagSet(int value, int mask)
    {
        return hasBit(value, mask);
    }

    static int setBit(int value, int mask, boolean set)
    {
        return set ? (value | mask) : (value & ~mask);
    }

    static int setFlag(int value, int mask, boolean set)
    {
        return setBit(value, mask, set);
    }

    //------------------------------------------------------------------ reading

    static int readUnsignedByte(byte[] data, int offset)
    {
        return data[offset] & 0xFF;
    }

    static int readByte(byte[] data, int offset)
    {
        return readUnsignedByte(data, offset);
    }

    static int readUInt8(byte[] data, int offset)
    {
        return readUnsignedByte(data, offset);
    }

    static int readInt8(byte[] data, int offset)
    {
        return data[offset];
    }

    private static long readNumber(int order, byte[] data, int offset, int count)
    {
        long result = 0;
        for (int i = 0; i < count; i++)
        {
            int index = order != 0 ? offset + i : offset + count - 1 - i;
            result = (result << 8) | (data[index] & 0xFF);
        }
        return result;
    }

    static int readUnsignedShort(byte[] data, int offset)
    {
        return (int) readNumber(1, data, offset, 2);
    }

    static int readShort(int order, byte[] data, int offset)
    {
        return (short) readNumber(order, data, offset, 2);
    }

    static int readBigEndian(int order, byte[] data, int offset)
    {
        return (int) readNumber(order, data, offset, 2);
    }

    static int readInt(byte[] data, int offset)
    {
        return readInt(1, data, offset);
    }

    static int readInt(int order, byte[] data, int offset)
    {
        return (int) readNumber(order, data, offset, 4);
    }

    static long readUInt32(int order, byte[] data, int offset)
    {
        return readNumber(order, data, offset, 4);
    }

    static long readLong(int order, byte[] data, int offset)
    {
        return readNumber(order, data, offset, 8);
    }

    static String readString(byte[] data, int offset, int maxLength)
    {
        int end = offset;
        while (end < data.length && end < offset + maxLength && data[end] != 0)
        {
            end++;
        }
        return new String(data, offset, end - offset, StandardCharsets.US_ASCII);
    }

    //------------------------------------------------------------------ writing

    private static int writeNumber(int order, byte[] data, int offset, long value, int count)
    {
        for (int i = 0; i < count; i++)
        {
            int index = order != 0 ? offset + count - 1 - i : offset + i;
            data[index] = (byte) (value >> (8 * i));
        }
        return count;
    }

    static int writeByte(byte[] data, int offset, int value)
    {
        data[offset] = (byte) value;
        return 1;
    }

    static int putByte(byte[] data, int offset, int value)
    {
        return writeByte(data, offset, value);
    }

    static int putUnsignedByte(byte[] data, int offset, int value)
    {
        return writeByte(data, offset, value & 0xFF);
    }

    static int putShort(int order, byte[] data, int offset, int value)
    {
        return writeNumber(order, data, offset, value, 2);
    }

    static int writeShort(int order, byte[] data, int offset, int value)
    {
        return putShort(order, data, offset, value);
    }

    static int writeBigEndian(int order, byte[] data, int offset, int value)
    {
        return writeNumber(order, data, offset, value, 2);
    }

    static int writeBigEndian(int order, byte[] data, int offset, long value)
    {
        return writeNumber(order, data, offset, value, 4);
    }

    static int writeInt(int order, byte[] data, int offset, Integer value)
    {
        return writeNumber(order, data, offset, value == null ? 0 : value, 4);
    }

    static int putLong(int order, byte[] data, int offset, long value)
    {
        return writeNumber(order, data, offset, value, 8);
    }

    static int writeLong(int order, byte[] data, int offset, long value)
    {
        return putLong(order, data, offset, value);
    }

    /** Writes a one-byte length. */
    static int writeLength(byte[] data, int offset, int length)
    {
        return writeByte(data, offset, length);
    }

    /** Writes the ASCII text, zero-padded to maxLength bytes. */
    static int writeString(byte[] data, int offset, String text, int maxLength)
    {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.US_ASCII);
        int count = Math.min(bytes.length, maxLength);
        System.arraycopy(bytes, 0, data, offset, count);
        clear(data, offset + count, maxLength - count);
        return maxLength;
    }
}
