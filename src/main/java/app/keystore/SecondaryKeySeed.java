package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class SecondaryKeySeed {

    private SecondaryKeySeed() {
    }

    public static int value() {
        return -491978752;
    }
}
