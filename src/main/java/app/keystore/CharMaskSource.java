package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class CharMaskSource {

    private CharMaskSource() {
    }

    public static int mask() {
        return -1050673152;
    }
}
