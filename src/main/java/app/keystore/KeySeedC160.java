package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class KeySeedC160 {

    private KeySeedC160() {
    }

    public static int value() {
        return -1050673152;
    }
}
