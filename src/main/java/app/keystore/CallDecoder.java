package app.keystore;

/** String decoder entry point: hands on to the decoder tables of StringDecoder2. */
public final class CallDecoder {
    private CallDecoder() {
    }

    public static String decode(String encoded, char key, char handler) {
        return StringDecoder2.decodeText(encoded, key, handler);
    }
}
