package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class SaltTable {

    private SaltTable() {
    }

    public static int salt() {
        return 1200553984;
    }
}
