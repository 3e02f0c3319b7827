package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class GammaMask {

    private GammaMask() {
    }

    public static int gamma() {
        return -491978752;
    }
}
