package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class FirstCharKey {

    private FirstCharKey() {
    }

    public static int value() {
        return -1050673152;
    }
}
