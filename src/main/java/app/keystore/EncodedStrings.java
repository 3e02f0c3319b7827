package app.keystore;

/** String decoder entry point: hands on to the decoder tables of StringDecoder2. */
public final class EncodedStrings {
    private EncodedStrings() {
    }

    public static String decodePair(String encoded, char key, char handler) {
        return StringDecoder2.decodeText(encoded, key, handler);
    }

    public static String decodeTriple(String encoded, char key, char variant, char handler) {
        return StringDecoder2.decode(encoded, key, variant, handler);
    }
}
