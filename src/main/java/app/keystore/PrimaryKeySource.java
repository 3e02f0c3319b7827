package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class PrimaryKeySource {

    private PrimaryKeySource() {
    }

    public static int primaryKey() {
        return -491978752;
    }
}
