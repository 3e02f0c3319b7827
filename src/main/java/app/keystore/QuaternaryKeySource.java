package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class QuaternaryKeySource {

    private QuaternaryKeySource() {
    }

    public static int quaternaryKey() {
        return -1239875584;
    }
}
