/*
 * Static helpers for byte arrays addressed by short offsets: big-endian short packing and
 * unpacking, ranged copying, filling and signed comparison. copyRange, copyBytes and copy all
 * route through copyAndClear. Every write helper except copy returns the offset just past the last
 * byte written.
 */
package app.keystore;

public class ArrayOps 
{
    public static final short copyAndClear(byte[] src, short srcOff, byte[] dst, short dstOff, short len)
            throws ArrayIndexOutOfBoundsException, NullPointerException 
    {
        int i;
        int srcIndex = srcOff;
        int dstIndex = dstOff;
        // Copying through a temporary array means overlapping source and destination ranges in the
        // same array still receive the original bytes. Each temp byte is zeroed as it is moved
        // out. A negative len fails here with NegativeArraySizeException.
        byte[] temp = new byte[len];
        for (i = 0; i<len; ++i, ++srcIndex)                
            temp[i] = src[srcIndex];

        for (i = 0; i<len; ++i, ++dstIndex)
        {
            dst[dstIndex] = temp[i];
            temp[i] = 0;
        }
        // Example: dstOff 4 and len 3 return 7, the next free offset in dst.
        return ((short) (dstOff + len));
    }

    public static final short putShort(byte[] bArray, short offset, short sValue) throws CipherException, ArrayIndexOutOfBoundsException, NullPointerException 
    {
        // The high byte goes first (big-endian): value 0x1234 at offset 0 stores 0x12, then 0x34,
        // and returns 2.
        bArray[offset] = (byte)(sValue >> 8);
        bArray[offset+1] = (byte)sValue;
        return ((short)(offset+2));
    }

    public static final byte compareBytes(byte[] bArray1, short offset1, byte[] bArray2, short offset2, short length) throws ArrayIndexOutOfBoundsException, NullPointerException 
    {
        if (length < 0)
                throw new ArrayIndexOutOfBoundsException();
        // touches the last bytes first so a bad range fails before any comparison
        if (length != 0 && (bArray1[offset1 + length - 1] != bArray2[offset2 + length - 1])) {}
        // Bytes compare as signed Java values, so 0x80 (-128) orders before 0x01. The result is -1
        // or 1 from the first differing byte, and 0 when all bytes match or length is 0.
        for (short i = 0; i < length; i++) {
                byte b1 = bArray1[offset1+i];
                byte b2 = bArray2[offset2+i];
                if (b1 != b2)
                        return b1 < b2? (byte) (-1) : (byte) 1;
        }
        return 0;
    }

    public static final short getShort(byte[] bArray, short offset) throws ArrayIndexOutOfBoundsException, NullPointerException {
        // Each byte is widened and masked. Bytes 0x12 and 0x80 give 0x1280; without the 0xFF mask,
        // 0x80 would sign-extend and corrupt the high byte.
        return (short) (((((short) bArray[offset]) << 8) & (short) 0xFF00) + (((short) bArray[offset + 1]) & (short) 0xFF));
    }

    public static final short copyRange(byte[] src, short srcOffset, byte[] dest, short destOffset, short length) throws ArrayIndexOutOfBoundsException, NullPointerException, CipherException {
        return ArrayOps.copyAndClear(src, srcOffset, dest, destOffset, length);
    }

    public static final short makeShort(byte bArray0, byte bArray1){
                // Uses the same big-endian assembly as getShort, but takes two separate byte
                // values instead of an array position.
                return (short) (((((short) bArray0) << 8) & (short) 0xFF00) + (((short) bArray1) & (short) 0xFF));
    }

    public static final short fillBytes(byte[] bArray, short bOff, short bLen, byte bValue) throws ArrayIndexOutOfBoundsException, NullPointerException {
        if (bLen < 0)
            throw new ArrayIndexOutOfBoundsException();                              
        while (bLen > 0) {
            bArray[bOff++] = bValue;               
            bLen--;
        }
        // bLen has counted down to 0, so this returns the original bOff plus the original bLen:
        // bOff 2 and bLen 5 return 7.
        return (short) (bOff + bLen);
    }      

    public static final short copyBytes(byte[] src, short srcOffset, byte[] dest, short destOffset, short length) {
        return copyRange(src, srcOffset, dest, destOffset, length);
    }

    // Returns the number of bytes copied.
    public static final short copy(byte[] src, short srcOffset, byte[] dest, short destOffset, short length) {
        // The end offset from copyRange is discarded and the count is returned instead: length 3
        // gives 3.
        copyRange(src, srcOffset, dest, destOffset, length);
        return length;
    }
}
