package app.keystore;

/** A DSA public key: its value Y and its parameters. */
public interface KeyEngine {
    void processInput(byte[] data, short offset, short length) throws ApduException;

    short finalizeBlock(byte[] data, short offset);

    boolean hasValidState();

    org.bouncycastle.crypto.CipherParameters getKeyParameters();

    void setPublicKey(org.bouncycastle.crypto.CipherParameters pubKey);

    void reset();
}
