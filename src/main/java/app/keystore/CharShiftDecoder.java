/*
 * Reverses a position-dependent shift on every code point of a string. Each mapped index is
 * reduced by shift, by the character's position and by point.
 */
package app.keystore;

public class CharShiftDecoder
        extends StringDecoder4 {
    public static int offsetA = 56;
    public static int stepA = 1;
    public static int modulus = 2;
    public static int checksum;

    public static int getBaseOffset()
    {
        return 53;
    }

    public static int getStride() {
        return 2;
    }

    @Override
    public String decodeWithStepB(String s, char shift, char point)
    {
        int result[] = new int[s.length()];
        StringCharReader reader = new StringCharReader(s);
        int i = 0;
        while (reader.hasNext()) {
            int codePoint = reader.next();
            CodePointMapperBase mapper = CodePointMapperBase.forCodePoint(codePoint);
            // Shift each code point back by its position-dependent offset
            int unicode = mapper.toCodePoint(mapper.toIndex(codePoint) - (shift + i) - point);
            // With the fields at their initial values, 54 * 53 % 2 is 0, which equals checksum's
            // default of 0, so this block is skipped.
            if ((getBaseOffset() + stepA) * getBaseOffset() % modulus != checksum) {
                offsetA = getBaseOffset();
                checksum = 36;
            }
            result[i++] = unicode;
        }
        // i counts code points, which can be fewer than the chars used to size result.
        return new String(result, 0, i);
    }
}
