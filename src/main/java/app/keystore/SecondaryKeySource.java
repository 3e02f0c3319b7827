package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class SecondaryKeySource {

    private SecondaryKeySource() {
    }

    public static int secondaryKey() {
        return 1200553984;
    }
}
