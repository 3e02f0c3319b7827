package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class TransportFactoryApi {

    private TransportFactoryApi() {
    }

    public static int getPlus() {
        return -1050673152;
    }
}
