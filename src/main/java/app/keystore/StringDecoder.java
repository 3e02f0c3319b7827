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
    public String decode(String data, char modifier, char modifier2) {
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
}
