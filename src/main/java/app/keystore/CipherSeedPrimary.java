package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class CipherSeedPrimary {

    private CipherSeedPrimary() {
    }

    public static int value() {
        return 1200553984;
    }
}
