/*
 * Holds a DSA private value x in a KeyBuffer while the parent class keeps the domain parameters,
 * and converts between raw bytes and Bouncy Castle parameter objects. Bytes enter through
 * importKey or setParameters and leave through exportKey or toParameters.
 */
package app.keystore;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;

/**
 * Fully-functioning implementation of a DSA private key.
 * 
 */
public class DsaPrivateKeyHolder extends DsaKeyHolder implements SeedableSource {

    public KeyBuffer buffer = new KeyBuffer();

    public DsaPrivateKeyHolder(DSAPrivateKeyParameters keyParams) {
        super(keyParams);
        setParameters(keyParams);
    }

    public DsaPrivateKeyHolder(short length) {
        super((byte) 8, length);
    }

    @Override
    public void importKey(byte[] dataBuffer, short offset, short length) throws ApduException {
        buffer.load(dataBuffer, offset, length);
    }

    @Override
    public short exportKey(byte[] dataBuffer, short offset) {
        return buffer.copyTo(dataBuffer, offset);
    }

    @Override
    public boolean isValid() {
        return super.isValid() && buffer.isInitialized();
    }

    @Override
    public CipherParameters toParameters() {
        // Both the parent state and the loaded buffer must be present, otherwise the call fails
        // with code 2.
        if (!isValid()) {
            ApduException.fail((short) 2);
        }

        // The buffer is read as an unsigned big-endian number, and the domain group is taken from
        // the parent's own parameter object.
        return new DSAPrivateKeyParameters(buffer.toBigInteger(), ((DSAKeyParameters) super.toParameters()).getParameters());
    }

    @Override
    public void setParameters(CipherParameters params) {
        // x is stored as exactly 32 unsigned bytes, left-padded with zeros when shorter.
        buffer.setBigInteger(((DSAPrivateKeyParameters) params).getX());
    }

    @Override
    public void clear() {
        super.clear();
        buffer.clear();
    }

}
