package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class AlphaMask {

    private AlphaMask() {
    }

    public static int alpha() {
        return -1239875584;
    }
}
