package app.keystore;

/** A message authentication engine of the card (javacard Signature role). */
public abstract class SignatureEngine {
    public abstract short doFinal(byte[] input, short inOff, short inLen, byte[] output, short outOff) throws ApduException;

    public abstract short getMacSize() throws ApduException;

    public abstract void init(SlotCipherRef cipher, byte mode, byte[] iv, short ivOff, short ivLength) throws ApduException;

    public abstract void init(SlotCipherRef cipher, byte mode) throws ApduException;

    public abstract boolean verify(byte[] message, short msgOff, short msgLength, byte[] authcode, short authOff, short authLength) throws ApduException;

    public abstract byte getMode();

    public abstract void update(byte[] message, short msgOffset, short msgLength) throws ApduException;
}
