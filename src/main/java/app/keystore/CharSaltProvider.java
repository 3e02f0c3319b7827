package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class CharSaltProvider {

    private CharSaltProvider() {
    }

    public static int salt() {
        return -491978752;
    }
}
