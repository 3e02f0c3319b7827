package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class XorKeySource {

    private XorKeySource() {
    }

    public static int get() {
        return -1050673152;
    }
}
