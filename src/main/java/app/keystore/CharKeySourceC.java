package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class CharKeySourceC {

    private CharKeySourceC() {
    }

    public static int getKeyC() {
        return -1050673152;
    }

    public static int key() {
        return -1050673152;
    }

    public static int keyC() {
        return -1050673152;
    }

    public static int nextKey() {
        return -1050673152;
    }

    public static int nextKeyChar() {
        return -1050673152;
    }

    public static int seed() {
        return -1050673152;
    }
}
