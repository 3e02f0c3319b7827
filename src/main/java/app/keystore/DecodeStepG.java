package app.keystore;

/** Shifts each code point back by the key xor-ed with its position. */
public class DecodeStepG extends StringDecoder3 {
    @Override
    public String decode(String encoded, char key) {
        int[] codePoints = new int[encoded.length()];
        StringCharReader reader = new StringCharReader(encoded);
        int i = 0;
        while (reader.hasNext()) {
            int cp = reader.nextCodePoint();
            CodePointMapperBase mapper = CodePointMapperBase.forCodePoint(cp);
            codePoints[i] = mapper.toCodePoint(mapper.indexOf(cp) - (key ^ i));
            i++;
        }
        return new String(codePoints, 0, i);
    }
}
