package app.keystore;

import org.bouncycastle.crypto.CipherParameters;

/** An RSA private key in CRT form: P, Q, DP1, DQ1 and PQ. */
public interface RsaCrtKeyParts {
    void sendFrame(byte[] buffer, short bOff, short bLen) throws ApduException;

    void sendBlock(byte[] buffer, short bOff, short bLen) throws ApduException;

    void sendPart(byte[] buffer, short bOff, short bLen) throws ApduException;

    void sendLast(byte[] buffer, short bOff, short bLen) throws ApduException;

    void sendTail(byte[] buffer, short bOff, short bLen) throws ApduException;

    short receiveFrame(byte[] outBuffer, short outOffset);

    short receiveBlock(byte[] outBuffer, short outOffset);

    short receivePart(byte[] outBuffer, short outOffset);

    short receiveLast(byte[] outBuffer, short outOffset);

    short receiveTail(byte[] outBuffer, short outOffset);

    CipherParameters getParameters();

    boolean isInitialized();

    void setParameters(CipherParameters parameters);

    void reset();
}
