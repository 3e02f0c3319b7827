package app.keystore;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/** Base of the RSA keys: modulus and exponent (jCardSim RSAKeyImpl role). */
public abstract class RsaKeyEngine implements SlotCipherRef {
    protected byte keyType;
    protected final boolean isPrivate;
    protected final short size;
    protected final KeyBuffer modulus = new KeyBuffer();
    protected final KeyBuffer exponent = new KeyBuffer();

    public RsaKeyEngine(boolean isPrivate, short size) {
        this.isPrivate = isPrivate;
        this.size = size;
        this.keyType = isPrivate ? (byte) 5 : (byte) 4;
    }

    public RsaKeyEngine(RSAKeyParameters params) {
        this(params.isPrivate(), (short) params.getModulus().bitLength());
        modulus.setValue(params.getModulus());
        exponent.setValue(params.getExponent());
    }

    public CipherParameters getParameters() {
        if (!isInitialized()) {
            ApduException.throwException2((short) 2);
        }
        return new RSAKeyParameters(isPrivate, modulus.getValue(), exponent.getValue());
    }

    public boolean isInitialized() {
        return modulus.isSet() && exponent.isSet();
    }

    public void setParameters(CipherParameters parameters) {
        RSAKeyParameters params = (RSAKeyParameters) parameters;
        modulus.setValue(params.getModulus());
        exponent.setValue(params.getExponent());
    }

    public void reset() {
        modulus.clear();
        exponent.clear();
    }

    @Override
    public boolean hasKey() {
        return isInitialized();
    }

    @Override
    public byte getType() {
        return keyType;
    }

    @Override
    public short getSize() {
        return size;
    }
}
