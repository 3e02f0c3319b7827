package app.keystore;

/** String decoder entry point: hands on to the decoder tables of StringDecoder2. */
public final class StringCipher {
    private StringCipher() {
    }

    public static String decodeTwoKeys(String encoded, char key, char handler) {
        return StringDecoder2.decodeText(encoded, key, handler);
    }

    public static String decodeWithTwoKeys(String encoded, char key, char handler) {
        return StringDecoder2.decodeText(encoded, key, handler);
    }

    public static String decodeThreeKeys(String encoded, char key, char variant, char handler) {
        return StringDecoder2.decode(encoded, key, variant, handler);
    }

    public static String decodeWithThreeKeys(String encoded, char key, char variant, char handler) {
        return StringDecoder2.decode(encoded, key, variant, handler);
    }
}
