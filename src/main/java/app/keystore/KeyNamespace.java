package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class KeyNamespace {

    private KeyNamespace() {
    }

    public static int keyStoreNamespace() {
        return -1050673152;
    }
}
