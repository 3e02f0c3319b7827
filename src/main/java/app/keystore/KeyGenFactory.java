package app.keystore;

import java.math.BigInteger;
import java.security.SecureRandom;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;

/** Generation parameters of RSA key pairs (public exponent 65537). */
public final class KeyGenFactory {
    private static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65537);

    private KeyGenFactory() {
    }

    public static KeyGenerationParameters createRsaParams(short keySize, SecureRandom random) {
        return new RSAKeyGenerationParameters(PUBLIC_EXPONENT, random, keySize, 80);
    }
}
