package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class MobileKeysSeeds {

    private MobileKeysSeeds() {
    }

    public static int getCustomerId() {
        return -1239875584;
    }
}
