package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class XorKeyGamma {

    private XorKeyGamma() {
    }

    public static int key() {
        return -1050673152;
    }
}
