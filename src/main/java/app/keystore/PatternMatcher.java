package app.keystore;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Finds byte patterns in a file region with the Knuth-Morris-Pratt algorithm. */
public final class PatternMatcher {
    private PatternMatcher() {
    }

    /** The failure table of each pattern. */
    public static int[][] compile(PatternScanner[] scanners) {
        int[][] tables = new int[scanners.length][];
        for (int p = 0; p < scanners.length; p++) {
            byte[] pattern = scanners[p].getPattern();
            int[] table = new int[pattern.length];
            int k = 0;
            for (int i = 1; i < pattern.length; i++) {
                while (k > 0 && pattern[i] != pattern[k]) {
                    k = table[k - 1];
                }
                if (pattern[i] == pattern[k]) {
                    k++;
                }
                table[i] = k;
            }
            tables[p] = table;
        }
        return tables;
    }

    /**
     * Reads {@code length} bytes from the file's position and returns the index of the first pattern found in them,
     * or -1.
     */
    public static int matchAt(RandomAccessFile file, PatternScanner[] scanners, int[][] tables, long length) throws IOException {
        byte[][] patterns = new byte[scanners.length][];
        int[] matched = new int[scanners.length];
        for (int p = 0; p < scanners.length; p++) {
            patterns[p] = scanners[p].getPattern();
        }
        for (long n = 0; n < length; n++) {
            int value = file.read();
            if (value < 0) {
                break;
            }
            byte b = (byte) value;
            for (int p = 0; p < patterns.length; p++) {
                byte[] pattern = patterns[p];
                if (pattern.length == 0) {
                    return p;
                }
                int k = matched[p];
                while (k > 0 && pattern[k] != b) {
                    k = tables[p][k - 1];
                }
                if (pattern[k] == b) {
                    k++;
                }
                if (k == pattern.length) {
                    return p;
                }
                matched[p] = k;
            }
        }
        return -1;
    }
}
