package app.keystore;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.prng.DigestRandomGenerator;

/** Pseudo-random generator of the card: a SHA-1 digest generator that the seed fully determines. */
public class KeyDigest extends RandomBase {
    private final DigestRandomGenerator generator = new DigestRandomGenerator(new SHA1Digest());

    @Override
    public void setSeed(byte[] in, short inOff, short len) {
        byte[] seed = new byte[len];
        System.arraycopy(in, inOff, seed, 0, len);
        generator.addSeedMaterial(seed);
    }

    @Override
    public void fillRandom(byte[] result, short off, short len) {
        generator.nextBytes(result, off, len);
    }
}
