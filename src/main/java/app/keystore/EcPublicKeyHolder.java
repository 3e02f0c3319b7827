/*
 * Holds an elliptic curve public point as encoded bytes in a KeyBuffer, with curve domain data
 * kept by the parent class. setParameters or importKey fill the buffer, and toParameters decodes
 * those bytes as a point on the parent's curve.
 */
package app.keystore;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Fully-functioning implementation of an elliptic curve public key.
 * 
 */
public class EcPublicKeyHolder extends EcDomainHolder implements RandomSource {

    public KeyBuffer buffer = new KeyBuffer();

    public EcPublicKeyHolder(byte keyType, short length) {
        super(keyType, length);
    }

    public EcPublicKeyHolder(ECPublicKeyParameters keyParams) {
        super(keyParams);
        setParameters(keyParams);
    }

    @Override
    public short exportKey(byte[] keyBytes, short outputOffset) throws ApduException {
        return buffer.copyTo(keyBytes, outputOffset);
    }

    @Override
    public void importKey(byte[] dataBuffer, short offset, short length) throws ApduException {
        buffer.load(dataBuffer, offset, length);
    }

    @Override
    public boolean isValid() {
        // Uses isComplete rather than the parent's isValid, so the key counts as valid once the
        // domain data is complete and a point has been loaded.
        return isComplete() && buffer.isInitialized();
    }

    @Override
    public CipherParameters toParameters() {
        if (!isValid()) {
            ApduException.fail((short) 2);
        }

        ECDomainParameters domainParams = toDomainParameters();
        // Decoding accepts any point encoding the curve understands, so imported compressed points
        // work as well as the uncompressed form written by setParameters.
        byte[] encodedPoint = buffer.toByteArray((byte) 1);
        ECPoint point = domainParams.getCurve().decodePoint(encodedPoint);
        return new ECPublicKeyParameters(point, domainParams);
    }

    @Override
    public void setParameters(CipherParameters params) {
        ECPoint q = ((ECPublicKeyParameters) params).getQ();
        // getEncoded(false) gives the uncompressed form, one prefix byte followed by X and Y, for
        // example 65 bytes on a 256-bit curve.
        buffer.setBytes(q.getEncoded(false));
    }
    
    @Override
    public void clear() {
        super.clear();
        buffer.clear();
    }
}
