package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class DeltaMask {

    private DeltaMask() {
    }

    public static int delta() {
        return -1050673152;
    }
}
