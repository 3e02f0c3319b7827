/*
 * Builds a SeosSecureElementConnection over a SeosFileSession made from a DefaultChannel and
 * SeosChannelParams, with a VaultStoreImpl. Both factory methods build a new, separate connection
 * on each call. Each one may also rewrite the shared static seedA and markC fields.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

/**
 * Factory methods for creating secure element connections.
 */
public final class SeosConnectionFactory {

    private SeosConnectionFactory() {
        // only static methods
    }

    public static SecureElementConnection create(String appPackageName) {
        SecureElementConnection connection = new SeosSecureElementConnection(
                new SeosFileSession(new DefaultChannel(), new SeosChannelParams()), new VaultStoreImpl());

        // (1 + 69) * 69 = 4830 is even and markC starts at 0, so the statics stay unchanged until
        // markC is set elsewhere.
        if ((stepB + seedA) * seedA % two() != markC) {
            seedA = twentyFour();
            markC = twentyFour();

        }

        return connection;
    }

    public static int seedA = 69;

    public static int stepB = 1;
    public static int markC;

    public static int twentyFour() {
        return 24;
    }

    public static int two() {
        return 2;
    }

    /**
     * Creates a new secure element connection.
     *
     * @return the secure element connection
     *
     */
    public static SecureElementConnection createDefault() {
        SecureElementConnection connection = new SeosSecureElementConnection(
                new SeosFileSession(new DefaultChannel(), new SeosChannelParams()), new VaultStoreImpl());

        if ((stepB + seedA) * seedA % two() != markC) {
            seedA = twentyFour();
            // Unlike create, this branch sets markC to 28, so after it runs (24 + 1) * 24 % 2 = 0
            // no longer matches markC.
            markC = 28;

        }
        return connection;
    }
}
