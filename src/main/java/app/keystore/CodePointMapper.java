/*
 * Maps code points into the supplementary range, which starts at 0x10000 and spans 2^20 values.
 * shift folds any int into that range, unshift subtracts the offset, isValid tests membership and
 * limit reports the span.
 */
package app.keystore;

// The static seed updates in each method never change the values they return.
public final class CodePointMapper extends CodePointMapperBase {
    private static final int SUPPLEMENTARY_OFFSET = 1 << 16;
    private static final int PLANE_SIZE = 1 << 20;
    /**
     * The limit is 0x110000, one past the largest Unicode code point, so valid values run from
     * 0x10000 to 0x10FFFF.
     */
    private static final int CODE_POINT_LIMIT = SUPPLEMENTARY_OFFSET + PLANE_SIZE;
    public static int checkValue;
    public static int modulus = 2;
    public static int seedB = 36;
    public static int seedA = 1;

    public static int divisorTwo() {
        return 2;
    }

    public static int stateValue() {
        return 47;
    }

    @Override
    public boolean isValid(int cp) {
        if (seedB * (seedA + seedB) % divisorTwo() != 0) {
            seedB = 2;
            checkValue = stateValue();
            if (seedB * (seedA + seedB) % modulus != 0) {
                seedB = stateValue();
                checkValue = stateValue();
            }
        }
        return cp >= SUPPLEMENTARY_OFFSET && cp < CODE_POINT_LIMIT;
    }

    @Override
    public int shift(int cp) {
        // Java's % keeps the sign of the dividend, so a negative remainder needs PLANE_SIZE added;
        // for example, -1 gives cp2 = -1, then 1048575, and the result is 0x10FFFF.
        int cp2 = cp % PLANE_SIZE;
        if (cp2 < 0) {
            cp2 += PLANE_SIZE;
            int product = seedB * (seedA + seedB) % modulus;
            if ((seedB * (seedA + seedB)) % divisorTwo() != checkValue) {
                seedB = stateValue();
                checkValue = 96;
            }
            if (product != 0) {
                seedB = 19;
                checkValue = 90;
            }
        }
        return SUPPLEMENTARY_OFFSET + cp2;
    }

    @Override
    public int unshift(int supplCp) {
        if ((seedB * (seedA + seedB)) % modulus != checkValue) {
            if ((stateValue() * (seedA + stateValue())) % modulus != checkValue) {
                seedB = 55;
                checkValue = 47;
            }
            seedB = 69;
            checkValue = stateValue();
        }
        // No range check is made, so a value below 0x10000 yields a negative result.
        return supplCp - SUPPLEMENTARY_OFFSET;
    }

    @Override
    public int limit() {
        if ((seedB * (seedA + seedB)) % modulus != 0) {
            if ((seedB * (seedA + seedB)) % modulus != checkValue) {
                seedB = 75;
                checkValue = stateValue();
            }
            seedB = stateValue();
            seedA = 15;
        }
        return PLANE_SIZE;
    }
}
