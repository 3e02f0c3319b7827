/*
 * Holds a DSA public key as its Y value in a KeyBuffer, next to the domain parameters kept by
 * DsaKeyHolder. Key bytes come in through processInput or setPublicKey and go out through
 * finalizeBlock. getKeyParameters joins Y with the inherited parameters, so both parts must be
 * initialized first, and reset clears both.
 */
package app.keystore;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;

public class DsaPublicKeyEngine extends DsaKeyHolder implements KeyEngine {
    public KeyBuffer helper;

    public DsaPublicKeyEngine(short keySize) {
        super((byte) 7, keySize);
        helper = new KeyBuffer();
    }

    public DsaPublicKeyEngine(DSAPublicKeyParameters keyParams) {
        super(keyParams);
        helper = new KeyBuffer();
        // Must come after helper is created, because setPublicKey writes Y into it.
        setPublicKey(keyParams);
    }

    @Override
    public void processInput(byte[] data, short offset, short length) throws ApduException {
        helper.load(data, offset, length);
    }

    @Override
    public short finalizeBlock(byte[] data, short offset) {
        return helper.copyTo(data, offset);
    }

    @Override
    public boolean hasValidState() {
        return super.hasValidState() && helper.isInitialized();
    }

    @Override
    public CipherParameters getKeyParameters() {
        if (!hasValidState()) {
            // Raises ApduException with code 2 when either the inherited state or the buffered Y
            // is not set up, so no key object is built from partial data.
            ApduException.raise((short) 2);
        }
        return new DSAPublicKeyParameters(helper.toBigInteger(),
                ((DSAKeyParameters) super.getKeyParameters()).getParameters());
    }

    @Override
    public void setPublicKey(CipherParameters pubKey) {
        // Any other CipherParameters type fails this cast with ClassCastException. Only Y is taken
        // here; the inherited domain parameters are not touched.
        DSAPublicKeyParameters dsaParams = (DSAPublicKeyParameters) pubKey;
        helper.setBigInteger(dsaParams.getY());
    }

    @Override
    public void reset() {
        super.reset();
        helper.clear();
    }

    
}
