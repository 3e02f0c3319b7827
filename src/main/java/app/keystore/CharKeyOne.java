package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class CharKeyOne {

    private CharKeyOne() {
    }

    public static int charKey() {
        return -1239875584;
    }

    public static int charKeyC() {
        return -1239875584;
    }

    public static int first() {
        return -1239875584;
    }

    public static int get() {
        return -1239875584;
    }

    public static int getKey() {
        return -1239875584;
    }

    public static int key() {
        return -1239875584;
    }

    public static int keyA() {
        return -1239875584;
    }

    public static int keyC() {
        return -1239875584;
    }

    public static int keyD() {
        return -1239875584;
    }

    public static int keyOne() {
        return -1239875584;
    }

    public static int keyPart1() {
        return -1239875584;
    }

    public static int nextChar() {
        return -1239875584;
    }

    public static int value() {
        return -1239875584;
    }
}
