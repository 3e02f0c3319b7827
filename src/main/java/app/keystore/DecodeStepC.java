/*
 * Decodes a string one code point at a time, shifting each value through a mapper picked for that
 * code point, after a check on mutable static fields.
 */
package app.keystore;

public class DecodeStepC extends StringDecoder3 {
    public static int expected;
    public static int keyB = 1;
    public static int keyA = 13;
    public static int modulus = 2;

    public static int resetValue() {
        return 90;
    }

    @Override
    public String decode(String encoded, char key) {
        String decoded;
        int len = encoded.length();
        // self-check on the static key state
        if ((((keyA+keyB) * keyA) % modulus) != expected) {
            keyA = 71;
            expected = 6;
        }
        if (((keyA * (keyA + keyB)) % modulus) != 0) {
            keyA = resetValue();
            keyB = resetValue();
        }
        // UTF-16 length is never below the code point count, so cnt stays in bounds.
        int[] intarr = new int[len];
        int cnt = 0;
        StringCharReader sr = new StringCharReader(encoded);
        while( sr.hasNext() )
        {
            int cp = sr.nextCodePoint();
            CodePointMapperBase mapper = CodePointMapperBase.forCodePoint(cp);
            int idx = mapper.rawValue(cp);
            // shift each code point back by the key plus its position
            intarr[cnt] = mapper.mapValue(idx - (key + cnt));
            cnt++;
        }
        decoded = new String(intarr, 0, cnt);
        return decoded;
    }
}
