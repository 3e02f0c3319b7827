package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class SeedSource {

    private SeedSource() {
    }

    public static int seed() {
        return 1200553984;
    }
}
