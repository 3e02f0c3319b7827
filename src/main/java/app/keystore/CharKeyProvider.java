package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class CharKeyProvider {

    private CharKeyProvider() {
    }

    public static int charKey() {
        return -491978752;
    }

    public static int charKeyB() {
        return -491978752;
    }

    public static int getKey() {
        return -491978752;
    }

    public static int key() {
        return -491978752;
    }

    public static int keyA() {
        return -491978752;
    }

    public static int keyB() {
        return -491978752;
    }

    public static int keyPart5() {
        return -491978752;
    }

    public static int keyProvider() {
        return -491978752;
    }

    public static int nextCharKey() {
        return -491978752;
    }

    public static int value() {
        return -491978752;
    }
}
