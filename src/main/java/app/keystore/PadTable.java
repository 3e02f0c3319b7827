package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class PadTable {

    private PadTable() {
    }

    public static int pad() {
        return -1050673152;
    }
}
