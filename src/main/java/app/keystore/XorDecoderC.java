package app.keystore;

/** Removes a key stream taken from the decoder table, xor-ed with the key. */
public class XorDecoderC extends StringDecoder3 {
    @Override
    public String decode(String encoded, char key) {
        int[] codePoints = new int[encoded.length()];
        StringCharReader reader = new StringCharReader(encoded);
        int i = 0;
        while (reader.hasNext()) {
            int cp = reader.nextCodePoint();
            CodePointMapperBase mapper = CodePointMapperBase.forCodePoint(cp);
            codePoints[i] = mapper.toCodePoint(mapper.indexOf(cp) - (DecoderTable.charRange()[i % DecoderTable.charRange().length] ^ key));
            i++;
        }
        return new String(codePoints, 0, i);
    }
}
