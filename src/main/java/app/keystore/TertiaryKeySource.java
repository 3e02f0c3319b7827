package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class TertiaryKeySource {

    private TertiaryKeySource() {
    }

    public static int tertiaryKey() {
        return -1050673152;
    }
}
