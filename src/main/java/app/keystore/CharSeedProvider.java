package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class CharSeedProvider {

    private CharSeedProvider() {
    }

    public static int seed() {
        return -1239875584;
    }
}
