package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class MaskTableBeta {

    private MaskTableBeta() {
    }

    public static int mask() {
        return 1200553984;
    }
}
