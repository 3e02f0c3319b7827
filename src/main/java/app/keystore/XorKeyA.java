package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class XorKeyA {

    private XorKeyA() {
    }

    public static int keyPart3() {
        return -491978752;
    }
}
