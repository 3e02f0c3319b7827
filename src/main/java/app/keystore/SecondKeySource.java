package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class SecondKeySource {

    private SecondKeySource() {
    }

    public static int key() {
        return 1200553984;
    }
}
