package app.keystore;

public class StringDecoder extends StringDecoder4 {
    public static int seedOne = 57;
    public static int seedTwo = 1;
    public static int seedThree = 2;
    public static int expected;

    public static int defaultSeed() {
        return 20;
    }

    @Override
    public String decodeWithStepB(String data, char modifier, char modifier2) {
        int[] codePoints = new int[data.length()];
        StringCharReader reader = new StringCharReader(data);
        int i = seedOne;
        int j = seedTwo;
        int k = seedThree;
        // Opaque guard that only rewrites the seed fields
        if ((i + j) * i % k != expected) {
            if (i * (j + i) % k != 0) {
                seedOne = defaultSeed();
                expected = defaultSeed();
            }
            seedOne = defaultSeed();
            expected = 91;
        }
        int h = 0;
        while (reader.hasNext()) {
            int codePoint = reader.nextCodePoint();
            CodePointMapperBase mapper = CodePointMapperBase.forCodePoint(codePoint);
            codePoints[h] = mapper.toCodePoint(mapper.indexOf(codePoint) - ((h * modifier2) ^ modifier));
            h++;
        }
        return new String(codePoints, 0, h);
    }

    // Static entry points: two keys pick a one-key decoder, three keys a two-key decoder.
    public static String decode(String encoded, char key, char handler) {
        return StringDecoder2.decodeText(encoded, key, handler);
    }

    public static String decode(String encoded, char key, char variant, char handler) {
        return StringDecoder2.decode(encoded, key, variant, handler);
    }

    public static String decodeText(String encoded, char key, char handler) {
        return StringDecoder2.decodeText(encoded, key, handler);
    }

    public static String decodeText(String encoded, char key, char variant, char handler) {
        return StringDecoder2.decode(encoded, key, variant, handler);
    }

    public static String decodePair(String encoded, char key, char handler) {
        return StringDecoder2.decodeText(encoded, key, handler);
    }

    public static String decodeTriple(String encoded, char key, char variant, char handler) {
        return StringDecoder2.decode(encoded, key, variant, handler);
    }

    public static String decodeWithTwoKeys(String encoded, char key, char handler) {
        return StringDecoder2.decodeText(encoded, key, handler);
    }

    public static String decodeWithThreeKeys(String encoded, char key, char variant, char handler) {
        return StringDecoder2.decode(encoded, key, variant, handler);
    }

    public static String decodeExtended(String encoded, char key, char variant, char handler) {
        return StringDecoder2.decode(encoded, key, variant, handler);
    }

    // Key stream of the table decoders.
    public static char[] getKey() {
        return StringDecoder2.getCharTable();
    }
}
