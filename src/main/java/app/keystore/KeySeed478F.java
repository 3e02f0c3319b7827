package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class KeySeed478F {

    private KeySeed478F() {
    }

    public static int value() {
        return 1200553984;
    }
}
