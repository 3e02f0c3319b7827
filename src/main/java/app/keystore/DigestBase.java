package app.keystore;

/** A message digest of the card (javacard MessageDigest role). */
public abstract class DigestBase extends CipherFactory {
    public abstract byte getAlgorithm();

    public abstract byte digestSize();

    public abstract short finish(byte[] in, short inOff, short len, byte[] out, short outOff);

    @Override
    public byte getMode() {
        return getAlgorithm();
    }

    @Override
    public byte getKeyLength() {
        return digestSize();
    }

    @Override
    public short doFinal(byte[] in, short inOff, short inLen, byte[] out, short outOff) {
        return finish(in, inOff, inLen, out, outOff);
    }
}
