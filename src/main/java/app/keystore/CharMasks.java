package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class CharMasks {

    private CharMasks() {
    }

    public static int leadMask() {
        return -1050673152;
    }
}
