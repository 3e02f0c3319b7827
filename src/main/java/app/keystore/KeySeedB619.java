package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class KeySeedB619 {

    private KeySeedB619() {
    }

    public static int value() {
        return -1239875584;
    }
}
