package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class CharMaskStore {

    private CharMaskStore() {
    }

    public static int mask() {
        return -491978752;
    }
}
