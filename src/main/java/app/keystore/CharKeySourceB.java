package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class CharKeySourceB {

    private CharKeySourceB() {
    }

    public static int keyB() {
        return 1200553984;
    }
}
