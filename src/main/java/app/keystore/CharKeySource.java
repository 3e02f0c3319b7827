package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class CharKeySource {

    private CharKeySource() {
    }

    public static int charKey() {
        return -491978752;
    }

    public static int getKey() {
        return -491978752;
    }

    public static int key() {
        return -491978752;
    }

    public static int nextKey() {
        return -491978752;
    }

    public static int nextKeyChar() {
        return -491978752;
    }

    public static int seed() {
        return -491978752;
    }
}
