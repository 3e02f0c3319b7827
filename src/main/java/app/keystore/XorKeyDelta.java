package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class XorKeyDelta {

    private XorKeyDelta() {
    }

    public static int key() {
        return -1239875584;
    }
}
