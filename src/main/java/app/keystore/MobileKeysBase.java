package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class MobileKeysBase {

    private MobileKeysBase() {
    }

    public static int getCustomerId() {
        return -491978752;
    }
}
