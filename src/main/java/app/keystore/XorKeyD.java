package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class XorKeyD {

    private XorKeyD() {
    }

    public static int get() {
        return 1200553984;
    }

    public static int getKey() {
        return 1200553984;
    }

    public static int key() {
        return 1200553984;
    }

    public static int keyA() {
        return 1200553984;
    }

    public static int keyD() {
        return 1200553984;
    }

    public static int keyPart1() {
        return 1200553984;
    }

    public static int keyPart4() {
        return 1200553984;
    }

    public static int value() {
        return 1200553984;
    }

    public static int xorKey() {
        return 1200553984;
    }

    public static int xorKeyD() {
        return 1200553984;
    }
}
