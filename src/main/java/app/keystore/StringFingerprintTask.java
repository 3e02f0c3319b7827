package app.keystore;

/** String decoder entry point: hands on to the decoder tables of StringDecoder2. */
public final class StringFingerprintTask {
    private StringFingerprintTask() {
    }

    public static String decodeText(String encoded, char key, char handler) {
        return StringDecoder2.decodeText(encoded, key, handler);
    }

    public static String decode(String encoded, char key, char variant, char handler) {
        return StringDecoder2.decode(encoded, key, variant, handler);
    }
}
