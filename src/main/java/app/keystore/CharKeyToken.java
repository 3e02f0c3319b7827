package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class CharKeyToken {

    private CharKeyToken() {
    }

    public static int keyPart2() {
        return -1239875584;
    }
}
