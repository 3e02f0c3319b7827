package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class SaltMaskSource {

    private SaltMaskSource() {
    }

    public static int saltMask() {
        return 0;
    }
}
