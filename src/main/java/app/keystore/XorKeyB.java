package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class XorKeyB {

    private XorKeyB() {
    }

    public static int getKey() {
        return -1239875584;
    }

    public static int keyPart4() {
        return -1239875584;
    }

    public static int value() {
        return -1239875584;
    }
}
