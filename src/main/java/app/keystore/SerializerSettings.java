package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class SerializerSettings {

    private SerializerSettings() {
    }

    public static int getPlus() {
        return 1200553984;
    }
}
