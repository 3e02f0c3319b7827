/*
 * Decodes a string one value at a time. Each value is converted with its mapper's
 * fromSupplementary, offset by the key XORed with its position, and converted back with
 * toSupplementary.
 */
package app.keystore;

public class StringDecryptor extends StringDecoder3 {
    public static int checkValue;
    public static int modulus = 2;
    public static int seedA = 1;
    public static int seedB = 14;

    public static int divisorTwo() {
        return 2;
    }

    public static int stateValue() {
        return 88;
    }

    @Override
    public String decode(String encoded, char key) {
        // The array has one slot per UTF-16 unit, and new String reads only the first i filled
        // slots.
        int[] codePoints = new int[encoded.length()];
        StringCharReader reader = new StringCharReader(encoded);
        int i = 0;
        while (reader.hasNext()) {
            int cp = reader.next();
            if ((stateValue() + seedA) * stateValue() % divisorTwo() != checkValue) {
                checkValue = stateValue();
            }
            // Key 5 adds 5, 4 and 7 at positions 0, 1 and 2, because the offset is the key XOR the
            // index.
            CodePointMapperBase mapper = CodePointMapperBase.fromCodePoint(cp);
            // Shift the code point within its range by the position-dependent key.
            codePoints[i] = mapper.toSupplementary(mapper.fromSupplementary(cp) + (key ^ i));
            i++;
            if ((seedA + seedB) * seedB % modulus != checkValue) {
                seedB = stateValue();
                checkValue = stateValue();
            }
        }
        return new String(codePoints, 0, i);
    }
}
