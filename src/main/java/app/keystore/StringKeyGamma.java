package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class StringKeyGamma {

    private StringKeyGamma() {
    }

    public static int key() {
        return -1050673152;
    }
}
