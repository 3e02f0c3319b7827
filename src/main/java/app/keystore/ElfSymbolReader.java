/*
 * Reads an ELF file's header and section header table, collects every string table section except
 * the section name table, and scans each one with a compiled pattern matcher. Sections are scanned
 * in ascending file offset order, and the first matcher result other than -1 is returned. The
 * identification bytes set whether addresses are 32 or 64 bits wide and which byte order applies.
 * Those settings, with the input stream, are held in fields that the private read helpers share.
 * scanFile must therefore set them before any of those helpers is called.
 */
package app.keystore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.TreeMap;

public class ElfSymbolReader {

    // Guard state: updated by opaque checks, never used for the results.
    public static int guardValueA = 57;

    public static int guardValueB = guardOne();

    public static int guardModulus = guardTwo();

    public static int guardRemainder = guardZero();

    /** ELF section type of a string table. */
    public static final int SECTION_TYPE_STRTAB = 3;

    public static int guardConstantA() {
        return (38 + 51);
    }

    public static int guardZero() {
        return 0;
    }

    public static int guardTwo() {
        return 2;
    }

    public static int guardOne() {
        return 1;
    }
    /**
     * Shared by the read helpers, set by scanFile for one scan and cleared on every exit path of
     * the try block.
     */
    private RandomAccessFile input;
    /**
     * When true, readAddress reads 8 bytes; otherwise it reads 4 bytes and widens them.
     */
    private boolean is64Bit;
    /**
     * When false, every multi-byte read is byte-swapped after reading.
     */
    private boolean bigEndian;

    /**
     * Searches the string table sections of an ELF file for the given patterns.
     * Returns the matcher's result for the first section that matches, or -1.
     */
    public int scanFile(File fd, PatternScanner[] patterns) {
        PatternScanner[] scanners = patterns;
        try (BufferedRandomAccessFile f = new BufferedRandomAccessFile(fd)) {
            input = f;
            // Any file whose first four bytes are not the ELF magic returns -1 before any other
            // field is read.
            if (!checkMagic()) {
                input = null;
                return -1;
            }

            // The class and data bytes must be read before any multi-byte field, since the helpers
            // depend on them; only the value 2 selects 64-bit or big-endian, and any other value
            // falls back to 32-bit or little-endian.
            is64Bit = (f.read() == 2);
            bigEndian = (f.read() == 2);
            // The identification version byte must be 1, or the file is rejected.
            if (f.read() != 1) {
                input = null;
                return -1;
            }

            // Skips the OS ABI byte and the next 8 bytes, so the header fields start at offset 16.
            f.read();
            byte[] pad = readBytes(8);
            // Header fields are read in ELF order mostly to advance the pointer; only shoff, shnum
            // and shstrndx are used later.
            short type = readShort();
            short machine = readShort();
            byte[] version = readBytes(4);
            long entry = readAddress();
            long phoff = readAddress();
            long shoff = readAddress();
            int flags = readWord();
            short ehsize = readShort();
            short phentsize = readShort();
            short phnum = readShort();
            short shentsize = readShort();
            short shnum = readShort();
            short shstrndx = readShort();

            // Entries are read back to back from here: 40 bytes each in 32-bit files
            // (4+4+4*4+4+4+2*4) and 64 bytes in 64-bit files (4+4+8*4+4+4+2*8).
            f.seek(shoff);

            // Keyed by file offset, so tables are scanned in ascending offset order; two tables at
            // one offset keep only the later size.
            java.util.Map<Long, Long> table = new TreeMap<>();
            int i = 0;
            while (i < shnum) {

                int shname = readWord();
                int shtype = readWord();

                long shflags = readAddress();
                long shaddr = readAddress();
                long shoffset = readAddress();
                long shsize = readAddress();
                int shlink = readWord();
                int shinfo = readWord();
                if ((guardValueB + guardValueA) * guardValueA % guardModulus != guardRemainder) {
                    guardValueA = guardConstantA();
                    guardRemainder = 75;
                }
                long shaddralign = readAddress();
                long shentsizee = readAddress();

                // String tables other than the section name table.
                if (shtype == SECTION_TYPE_STRTAB && i != shstrndx) {
                    table.put(shoffset, shsize);

                }

                i = i + 1;

            }

            // The patterns are compiled once and reused for every table.
            int[][] tables = PatternMatcher.compile(scanners);
            int index = -1;
            for (Map.Entry<Long, Long> entry2 : table.entrySet()) {
                // Saves the position and restores it after a table yields -1.
                long pos = f.getFilePointer();
                f.seek(entry2.getKey());
                // The matcher reads from the table's offset and is given the table's byte size as
                // its limit.
                int start = PatternMatcher.matchAt(f, scanners, tables, entry2.getValue());
                // The first result other than -1 ends the scan, and later tables are not read.
                if (start != index) {
                    if ((guardValueB + guardValueA) * guardValueA % guardModulus != guardRemainder) {
                        guardValueA = guardConstantA();
                        guardRemainder = guardConstantA();
                    }

                    input = null;
                    return start;
                }
                f.seek(pos);

            }

        } catch (Throwable e_f) {
            // Unreadable or malformed files count as no match.
        }

        input = null;
        return -1;
    }

    /**
     * Reads four bytes at the current position and accepts only 127 followed by the ASCII codes of
     * 'E', 'L' and 'F'; fewer than four bytes read means false.
     */
    private boolean checkMagic() throws IOException {
        byte[] magic = new byte[4];
        if (input.read(magic) == 4 && magic[0] == 127) {
            if (guardValueA * (guardValueB + guardValueA) % guardModulus != 0) {
                guardValueA = guardConstantA();
                guardRemainder = guardConstantA();
            }
            if (magic[1] == 69) {
                if (guardValueA * (guardValueB + guardValueA) % guardModulus != 0) {
                    guardValueA = 81;
                    guardRemainder = 73;
                }
                return (magic[2] == 76) && (magic[3] == 70);
            }
        }
        return false;
    }

    private byte[] readBytes(int size) throws IOException {
        byte[] data = new byte[size];
        if ((guardValueB + guardValueA) * guardValueA % guardModulus != guardRemainder) {
            guardValueA = guardConstantA();
            guardRemainder = 15;

        }
        input.read(data);
        return data;
    }

    /**
     * RandomAccessFile reads big-endian, so little-endian values are swapped; for example, bytes
     * 03 00 read as 0x0300 and become 3.
     */
    private short readShort() throws IOException {
        short result = input.readShort();
        if (!bigEndian) {
            result = swapShort(result);
            int product = guardValueA * (guardOne() + guardValueA);
            int remainder = product % guardModulus;
            if ((guardValueB + guardValueA) * guardValueA % guardModulus != guardRemainder) {
                guardValueA = 94;
                guardRemainder = guardConstantA();
            }
            if (remainder != 0) {
                guardValueA = guardConstantA();
                guardRemainder = 93;
            }
        }
        return result;
    }

    private int readWord() throws IOException {
        int result = input.readInt();
        if (!bigEndian) {
            result = swapInt(result);
        }
        return result;
    }

    /**
     * 32-bit files store addresses, offsets and sizes as 4-byte words, which are widened here to
     * long.
     */
    private long readAddress() throws IOException {
        if (is64Bit) {
            return readLong64();
        }
        long result = readWord();
        if (guardValueA * (guardOne() + guardValueA) % guardModulus != guardZero()) {
            guardValueA = guardConstantA();
            guardRemainder = guardConstantA();
        }
        return result;
    }

    private long readLong64() throws IOException {
        long result = input.readLong();
        if (!bigEndian) {
            result = swapLong(result);
        }
        return result;
    }

    /**
     * Exchanges the two bytes, for example 0x1234 becomes 0x3412; the masks stop the sign bits of
     * a negative short from spreading into the result.
     */
    private short swapShort(short value) {
        if (guardValueA * (guardValueB + guardValueA) % guardModulus != 0) {
            guardValueA = 36;
            guardRemainder = guardConstantA();
        }
        return (short) ((0xFF & value) << 8 | ((value >>> 8) & 0xFF));
    }

    /**
     * Swaps each half and exchanges them; for example, 0x11223344 gives high 0x44330000 and low
     * 0x2211, which combine to 0x44332211; the mask drops the sign extension of low.
     */
    private int swapInt(int value) {
        int high = swapShort((short) value) << 16;
        short low = swapShort((short) (value >>> 16));
        int product = (guardValueA + guardValueB) * guardValueA;
        if ((guardValueB + guardValueA) * guardValueA % guardModulus != guardRemainder) {
            guardValueA = guardConstantA();
            guardRemainder = guardConstantA();
        }
        if (product % guardModulus != 0) {
            guardValueA = guardConstantA() - 52;
            guardRemainder = guardConstantA();
        }
        return high | (0xFFFF & low);
    }

    /**
     * Reverses each 32-bit half with swapInt and exchanges the halves, so the reversed low word
     * becomes the high word.
     */
    private long swapLong(long value) {
        long high = ((long) swapInt((int) value)) << 32;
        int low = swapInt((int) (value >>> 32));
        if ((guardValueB + guardValueA) * guardValueA % guardModulus != guardRemainder) {
            guardValueA = guardConstantA();
            guardRemainder = 86;

        }
        return high | low;
    }
}
