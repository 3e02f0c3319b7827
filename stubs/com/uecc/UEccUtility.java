package com.uecc;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Stand-in for the micro-ECC wrapper com.uecc.UEccUtility that the Miwa SDK (com.zallania.alv2core)
 * calls; the native library is not served by any registry. Written from its callers: keys on
 * secp160r1 (the curve of SignatureVerifier's public key) as raw big-endian byte arrays,
 * public key X||Y (40 bytes), private key 20 bytes, shared secret X of the ECDH point (20 bytes),
 * signature r||s (40 bytes). The elliptic-curve work is done by Bouncy Castle.
 */
public class UEccUtility {
    private static final int SIZE = 20;
    private static final X9ECParameters CURVE = SECNamedCurves.getByName("secp160r1");
    private static final ECDomainParameters DOMAIN =
            new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());
    private final SecureRandom random = new SecureRandom();

    /** Makes a key pair: fills publicKey (40 bytes) and privateKey (20 bytes). */
    public boolean makeKey(byte[] publicKey, byte[] privateKey) {
        if (publicKey == null || privateKey == null || publicKey.length < 2 * SIZE || privateKey.length < SIZE) {
            return false;
        }
        BigInteger d;
        do {
            d = new BigInteger(8 * SIZE, random);
        } while (d.signum() == 0 || d.compareTo(DOMAIN.getN()) >= 0);
        ECPoint q = DOMAIN.getG().multiply(d).normalize();
        BigIntegers.asUnsignedByteArray(d, privateKey, 0, SIZE);
        BigIntegers.asUnsignedByteArray(q.getAffineXCoord().toBigInteger(), publicKey, 0, SIZE);
        BigIntegers.asUnsignedByteArray(q.getAffineYCoord().toBigInteger(), publicKey, SIZE, SIZE);
        return true;
    }

    /** ECDH: writes the X coordinate of privateKey * publicKey (20 bytes) to secret. */
    public boolean sharedSecret(byte[] publicKey, byte[] privateKey, byte[] secret) {
        try {
            ECDHBasicAgreement agreement = new ECDHBasicAgreement();
            agreement.init(new ECPrivateKeyParameters(new BigInteger(1, copy(privateKey, 0, SIZE)), DOMAIN));
            BigInteger x = agreement.calculateAgreement(new ECPublicKeyParameters(point(publicKey), DOMAIN));
            BigIntegers.asUnsignedByteArray(x, secret, 0, SIZE);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** ECDSA: checks the signature r||s (40 bytes) of hash under publicKey. */
    public boolean verify(byte[] publicKey, byte[] hash, byte[] signature) {
        try {
            ECDSASigner signer = new ECDSASigner();
            signer.init(false, new ECPublicKeyParameters(point(publicKey), DOMAIN));
            return signer.verifySignature(hash, new BigInteger(1, copy(signature, 0, SIZE)),
                    new BigInteger(1, copy(signature, SIZE, SIZE)));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static ECPoint point(byte[] publicKey) {
        ECPoint q = CURVE.getCurve().createPoint(new BigInteger(1, copy(publicKey, 0, SIZE)),
                new BigInteger(1, copy(publicKey, SIZE, SIZE)));
        if (!q.isValid()) {
            throw new IllegalArgumentException("public key is not on the curve");
        }
        return q;
    }

    private static byte[] copy(byte[] src, int from, int len) {
        byte[] out = new byte[len];
        System.arraycopy(src, from, out, 0, len);
        return out;
    }
}
