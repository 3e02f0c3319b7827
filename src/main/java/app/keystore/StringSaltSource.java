package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class StringSaltSource {

    private StringSaltSource() {
    }

    public static int salt() {
        return -1050673152;
    }
}
