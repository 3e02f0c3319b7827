package app.keystore;

/** String decoder entry point: hands on to the decoder tables of StringDecoder2. */
public final class u3adu3adu3adu3adu3ccu3adu3ad {
    private u3adu3adu3adu3adu3ccu3adu3ad() {
    }

    public static String ЅЅЅЅ040504050405(String encoded, char key, char handler) {
        return StringDecoder2.decodeText(encoded, key, handler);
    }

    public static String ЅЅ0405Ѕ040504050405(String encoded, char key, char variant, char handler) {
        return StringDecoder2.decode(encoded, key, variant, handler);
    }
}
