package app.keystore;

/** Key source of the string obfuscation: the high half of the keys that its callers xor with. */
public final class BetaMask {

    private BetaMask() {
    }

    public static int beta() {
        return 1200553984;
    }
}
