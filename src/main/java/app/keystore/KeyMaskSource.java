package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class KeyMaskSource {

    private KeyMaskSource() {
    }

    public static int keyMask() {
        return 0;
    }
}
