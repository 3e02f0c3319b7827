package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class StringKeyB619 {

    private StringKeyB619() {
    }

    public static int value() {
        return -1239875584;
    }
}
