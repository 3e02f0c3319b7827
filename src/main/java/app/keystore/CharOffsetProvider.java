package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class CharOffsetProvider {

    private CharOffsetProvider() {
    }

    public static int offset() {
        return 1200553984;
    }
}
