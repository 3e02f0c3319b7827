package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class DecodeKeySource {

    private DecodeKeySource() {
    }

    public static int keyBase() {
        return 1200553984;
    }
}
