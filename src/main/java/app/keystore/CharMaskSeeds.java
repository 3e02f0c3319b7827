package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class CharMaskSeeds {

    private CharMaskSeeds() {
    }

    public static int trailMask() {
        return 1200553984;
    }
}
