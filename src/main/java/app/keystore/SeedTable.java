package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class SeedTable {

    private SeedTable() {
    }

    public static int seed() {
        return -491978752;
    }
}
