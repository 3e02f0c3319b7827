package app.keystore;

/** A random number generator of the card (javacard RandomData role). */
public abstract class RandomBase extends BlockCipherFactory {
    public abstract void setSeed(byte[] in, short inOff, short len);

    public abstract void fillRandom(byte[] result, short off, short len);

    @Override
    public void processBlock(byte[] inBuffer, short inOffset, short size) {
        fillRandom(inBuffer, inOffset, size);
    }

    @Override
    public void finishBlock(byte[] inBuffer, short inOffset, short inLength) throws ApduException {
        setSeed(inBuffer, inOffset, inLength);
    }
}
