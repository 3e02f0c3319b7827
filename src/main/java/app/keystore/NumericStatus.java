/*
 * Holds two integer status codes and also passes them, each under a fixed decoded key, to
 * ApiDataBase together with the ErrorCodeBase companion instance.
 */
package app.keystore;

import kotlin.Pair;
import kotlin.TuplesKt;

public final class NumericStatus extends ApiDataBase {
    private final int primary;
    private final int secondary;

    public NumericStatus(int primary, int secondary) {
        // The first pair carries primary and the second carries secondary. Both are boxed to
        // Integer for the pair values.
        super(ErrorCodeBase.Companion.INSTANCE, new Pair[]{TuplesKt.to(StringDecoder.decodeText("", (char) (MobileKeysSeeds.getCustomerId() ^ 0xb6197114), (char) (MobileKeysSeeds.getCustomerId() ^ 0xb6197161)), Integer.valueOf(primary)), TuplesKt.to(StringDecoder.decodeText("", (char) (MobileKeysBase.getCustomerId() ^ 0xe2ad9278), (char) (SerializerSettings.getPlus() ^ 0x478fad17)), Integer.valueOf(secondary))});
        this.primary = primary;
        this.secondary = secondary;
    }

    public final int getPrimary() {
        return this.primary;
    }

    public final int getSecondary() {
        return this.secondary;
    }
}
