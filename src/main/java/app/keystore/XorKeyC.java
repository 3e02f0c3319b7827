package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class XorKeyC {

    private XorKeyC() {
    }

    public static int get() {
        return -1050673152;
    }

    public static int getKey() {
        return -1050673152;
    }

    public static int key() {
        return -1050673152;
    }

    public static int keyB() {
        return -1050673152;
    }

    public static int keyC() {
        return -1050673152;
    }

    public static int keyPart2() {
        return -1050673152;
    }

    public static int nextKey() {
        return -1050673152;
    }

    public static int nextKeyPart() {
        return -1050673152;
    }

    public static int nextXor() {
        return -1050673152;
    }

    public static int seed() {
        return -1050673152;
    }

    public static int value() {
        return -1050673152;
    }

    public static char xorKey() {
        return (char) 0;
    }

    public static int xorKeyC() {
        return -1050673152;
    }
}
