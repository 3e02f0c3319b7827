package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class CharKeySourceD {

    private CharKeySourceD() {
    }

    public static int getKeyD() {
        return 1200553984;
    }

    public static int key() {
        return 1200553984;
    }

    public static char keyD() {
        return (char) 0;
    }

    public static int nextKey() {
        return 1200553984;
    }

    public static int seed() {
        return 1200553984;
    }
}
