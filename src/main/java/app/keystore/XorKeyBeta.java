package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class XorKeyBeta {

    private XorKeyBeta() {
    }

    public static int key() {
        return -491978752;
    }
}
