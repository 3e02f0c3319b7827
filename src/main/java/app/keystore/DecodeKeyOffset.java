package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class DecodeKeyOffset {

    private DecodeKeyOffset() {
    }

    public static int keyOffset() {
        return -1050673152;
    }
}
