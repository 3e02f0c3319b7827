package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class CharKey478F {

    private CharKey478F() {
    }

    public static int value() {
        return 1200553984;
    }
}
