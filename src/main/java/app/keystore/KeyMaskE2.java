package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class KeyMaskE2 {

    private KeyMaskE2() {
    }

    public static int value() {
        return -491978752;
    }
}
