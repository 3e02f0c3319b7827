package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class SeedMaskSource {

    private SeedMaskSource() {
    }

    public static int seedMask() {
        return 0;
    }
}
