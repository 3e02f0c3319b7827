package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class FourthKeySource {

    private FourthKeySource() {
    }

    public static int key() {
        return -1239875584;
    }
}
