package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class StringKeyProvider {

    private StringKeyProvider() {
    }

    public static int nextKey() {
        return 1200553984;
    }
}
