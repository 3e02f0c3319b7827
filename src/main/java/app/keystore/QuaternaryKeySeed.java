package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class QuaternaryKeySeed {

    private QuaternaryKeySeed() {
    }

    public static int value() {
        return -1239875584;
    }
}
