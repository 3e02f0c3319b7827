package app.keystore;

/** Shifts each code point back by its keys and reverses the result. */
public class ReverseDecoderE extends StringDecoder4 {
    @Override
    public String decodeWithStepB(String encoded, char key, char step) {
        int[] codePoints = new int[encoded.length()];
        StringCharReader reader = new StringCharReader(encoded);
        int i = 0;
        while (reader.hasNext()) {
            int cp = reader.nextCodePoint();
            CodePointMapperBase mapper = CodePointMapperBase.forCodePoint(cp);
            codePoints[i] = mapper.toCodePoint(mapper.indexOf(cp) - (key ^ (i * step)));
            i++;
        }
        for (int a = 0, b = i - 1; a < b; a++, b--) { int t = codePoints[a]; codePoints[a] = codePoints[b]; codePoints[b] = t; }
        return new String(codePoints, 0, i);
    }
}
