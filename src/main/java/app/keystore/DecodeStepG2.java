package app.keystore;

/** Shifts each code point forward by the key and back by the step per position. */
public class DecodeStepG2 extends StringDecoder4 {
    @Override
    public String decodeWithStepB(String encoded, char key, char step) {
        int[] codePoints = new int[encoded.length()];
        StringCharReader reader = new StringCharReader(encoded);
        int i = 0;
        while (reader.hasNext()) {
            int cp = reader.nextCodePoint();
            CodePointMapperBase mapper = CodePointMapperBase.forCodePoint(cp);
            codePoints[i] = mapper.toCodePoint(mapper.indexOf(cp) + key - (i * step));
            i++;
        }
        return new String(codePoints, 0, i);
    }
}
