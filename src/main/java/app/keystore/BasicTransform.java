package app.keystore;

import java.math.BigInteger;
import org.bouncycastle.crypto.BasicAgreement;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.agreement.ECDHCBasicAgreement;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;

/** EC Diffie-Hellman key agreement (javacard KeyAgreement role): kind 1 SHA-1 of x, 2 with cofactor, 3 plain x. */
public class BasicTransform extends TransformBase {
    private final byte kind;
    private ECPrivateKeyParameters privateKey;

    public BasicTransform(byte kind) {
        if (kind != KIND_1 && kind != KIND_2 && kind != KIND_3) {
            ApduException.throwStatus((short) 3);
        }
        this.kind = kind;
    }

    @Override
    public byte getKind() {
        return kind;
    }

    @Override
    public void attach(SecureChannel3 key) throws ApduException {
        if (key == null || !key.isReady()) {
            ApduException.throwStatus((short) 2);
        }
        if (!(key instanceof DsaKeyBase) || !(((DsaKeyBase) key).getKeyParameters() instanceof ECPrivateKeyParameters)) {
            ApduException.throwStatus((short) 1);
        }
        privateKey = (ECPrivateKeyParameters) ((DsaKeyBase) key).getKeyParameters();
    }

    @Override
    public short transform(byte[] inBuffer, short inOffset, short inLength, byte[] outBuffer, short outOffset) throws ApduException {
        if (privateKey == null) {
            ApduException.throwStatus((short) 4);
        }
        byte[] encoded = new byte[inLength];
        System.arraycopy(inBuffer, inOffset, encoded, 0, inLength);
        ECPublicKeyParameters peer = new ECPublicKeyParameters(
                privateKey.getParameters().getCurve().decodePoint(encoded), privateKey.getParameters());
        BasicAgreement agreement = kind == KIND_2 ? new ECDHCBasicAgreement() : new ECDHBasicAgreement();
        agreement.init(privateKey);
        BigInteger x = agreement.calculateAgreement(peer);
        byte[] secret = BigIntegers.asUnsignedByteArray(agreement.getFieldSize(), x);
        if (kind == KIND_3) {
            System.arraycopy(secret, 0, outBuffer, outOffset, secret.length);
            return (short) secret.length;
        }
        SHA1Digest digest = new SHA1Digest();
        digest.update(secret, 0, secret.length);
        return (short) digest.doFinal(outBuffer, outOffset);
    }
}
