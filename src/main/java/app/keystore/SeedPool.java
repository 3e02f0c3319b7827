package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class SeedPool {

    private SeedPool() {
    }

    public static int seed() {
        return -491978752;
    }
}
