package com.brivono.fs.trframework;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;

import javax.crypto.KeyAgreement;

/**
 * P-256 helpers working on raw key and signature bytes. Every failure returns null or false rather
 * than throwing.
 */
abstract class EcCrypto {

    private static AlgorithmParameters createAlgorithmParameters() throws NoSuchAlgorithmException {
        return AlgorithmParameters.getInstance("EC");
    }

    private static KeyFactory createKeyFactory() throws NoSuchAlgorithmException {
        return KeyFactory.getInstance("EC");
    }

    private static Signature createSignature() throws NoSuchAlgorithmException {
        return Signature.getInstance("SHA256withECDSA");
    }

    /// Creates integer the way a DER encoder would.
    ///
    static byte[] toDerIntegerBytes(byte[] integer) {
        boolean needsLeadingZero = needsLeadingZero(integer);

        // If we need a leading zero and we don't have one, add one.
        if (needsLeadingZero && integer[0] != 0) {
            byte[] bytes = new byte[integer.length + 1];
            bytes[0] = 0;
            ByteUtil.copyBytes(integer, 0, bytes, 1, integer.length);

            return bytes;
        }

        // If we have excessive leading zeros, we need to remove them.
        if (!needsLeadingZero && integer[0] == 0) {
            int index = 0;

            for (int i = 0; i < integer.length; i++) {
                if (integer[i] != 0) {
                    index = i;
                    break;
                }
            }

            int length = integer.length - index;
            byte[] bytes = new byte[length];
            ByteUtil.copyBytes(integer, index, bytes, 0, length);

            return bytes;
        }

        return integer;
    }

    /// Converts a binary signature into a DER-style signature.
    ///
    static byte[] toDerSignature(byte[] signature) {
        if (signature == null) {
            return null;
        }

        try {
            // Must be 64 bytes.
            if (signature.length != 64) {
                return null;
            }

            byte[] bs = new byte[32];
            ByteUtil.copyBytes(signature, 0, bs, 0, 32);

            byte[] cs = new byte[32];
            ByteUtil.copyBytes(signature, 32, cs, 0, 32);

            byte[] ds = toDerIntegerBytes(bs);
            byte[] es = toDerIntegerBytes(cs);

            final byte INTEGER = 2;
            final byte SEQUENCE = 48;

            // 2 for length of sequence and type of sequence
            // 4 for length of integers and type of R value
            // length of R value, R value
            // 2 for length of second integer and type of second integer
            // length of s value, s value
            int count = ds.length + 6 + es.length;

            byte[] bytes = new byte[count];
            int position = ByteUtil.putByte(bytes, 0, SEQUENCE);
            // The sequence length excludes its own 2-byte tag and length header.
            position += ByteUtil.putByte(bytes, position, bytes.length - 2);

            position += ByteUtil.putByte(bytes, position, INTEGER);
            position += ByteUtil.putByte(bytes, position, ds.length);
            position += ByteUtil.copyBytes(ds, 0, bytes, position, ds.length);

            position += ByteUtil.putByte(bytes, position, INTEGER);
            position += ByteUtil.putByte(bytes, position, es.length);
            position += ByteUtil.copyBytes(es, 0, bytes, position, es.length);

            return bytes;
        } catch (Exception ex) {
            return null;
        }
    }

    /// Verifies a signature for some data against an EC key encoded with the P-256 curve.
    ///
    /// Returns false if there is an error or if the verification fails.
    static boolean verifySignature(byte[] publicKey, byte[] signature, byte[] data) {
        // No inputs are optional.
        if (publicKey == null || signature == null || data == null) {
            return false;
        }

        try {
            PublicKey key = decodePublicKey(publicKey);

            if (key == null) {
                return false;
            }

            Signature s = createSignature();
            s.initVerify(key);
            s.update(data);

            // SHA256withECDSA in Java verifies DER-encoded signatures, so the raw 64-byte form is
            // converted first.
            byte[] derSignature = toDerSignature(signature);

            if (derSignature == null) {
                return false;
            }

            return s.verify(derSignature);
        } catch (Exception ex) {

            return false;
        }
    }

    /// Decodes an EC public key for the P-256 curve from its X and Y coordinates.
    ///
    private static PublicKey decodePublicKey(byte[] publicKey) {
        // Can't do anything without a public key.
        if (publicKey == null) {
            return null;
        }

        try {
            KeyFactory factory = createKeyFactory();

            if (factory == null) {
                return null;
            }

            int count = publicKey.length;

            // The key is X followed by Y in equal halves, so 64 bytes give 32 for each. A 65-byte
            // form with a leading point-format byte is rejected here.
            if (count % 2 != 0) {
                return null;
            }

            int length = count / 2;
            byte[] bs = new byte[length];
            byte[] cs = new byte[length];

            ByteUtil.copyBytes(publicKey, 0, bs, 0, length);
            ByteUtil.copyBytes(publicKey, length, cs, 0, length);

            // Signum 1 reads the bytes as unsigned, so a high first bit does not make the
            // coordinate negative.
            BigInteger x = new BigInteger(1, bs);
            BigInteger y = new BigInteger(1, cs);
            ECPoint point = new ECPoint(x, y);

            AlgorithmParameters parameters = createAlgorithmParameters();
            // The curve is fixed to secp256r1. A point not on it makes generatePublic throw, which
            // yields null.
            parameters.init(new ECGenParameterSpec("secp256r1"));
            ECParameterSpec ecParameters = parameters.getParameterSpec(ECParameterSpec.class);

            ECPublicKeySpec publicKeySpec = new ECPublicKeySpec(point, ecParameters);
            PublicKey key = factory.generatePublic(publicKeySpec);

            return key;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * A set high bit on the first non-zero byte would make DER read the integer as negative.
     */
    static boolean needsLeadingZero(byte[] integer) {
        // A leading zero is needed when the first non-zero byte has its highest bit set.
        for (int i = 0; i < integer.length; i++) {
            byte b = integer[i];
            if (b != 0) {
                return ByteUtil.isBitSet((int) b, 0x80);
            }
        }

        // The bytes are all zero, so no leading zero is needed.
        return false;
    }

    /// Decodes an EC private key for the P-256 curve.
    ///
    private static PrivateKey decodePrivateKey(byte[] privateKey) {
        // Can't do anything without a private key.
        if (privateKey == null) {
            return null;
        }

        try {
            KeyFactory factory = createKeyFactory();

            if (factory == null) {
                return null;
            }

            BigInteger s = new BigInteger(1, privateKey);

            AlgorithmParameters parameters = createAlgorithmParameters();
            parameters.init(new ECGenParameterSpec("secp256r1"));
            ECParameterSpec ecParameters = parameters.getParameterSpec(ECParameterSpec.class);

            ECPrivateKeySpec privateKeySpec = new ECPrivateKeySpec(s, ecParameters);
            PrivateKey key = factory.generatePrivate(privateKeySpec);

            return key;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the raw ECDH secret, or null if either key fails to decode or the agreement throws.
     */
    static byte[] computeSharedSecret(byte[] privateKey, byte[] publicKey) {
        try {
            byte[] secret = null;

            KeyAgreement aKeyAgree = null;
            PrivateKey key = decodePrivateKey(privateKey);

            if (key == null) {
                return null;
            }

            PublicKey remoteKey = decodePublicKey(publicKey);

            if (remoteKey == null) {
                return null;
            }

            // Compute the shared secret.
            aKeyAgree = KeyAgreement.getInstance("ECDH");
            aKeyAgree.init(key);
            aKeyAgree.doPhase(remoteKey, true);
            secret = aKeyAgree.generateSecret();

            return secret;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The session key is SHA-256(SHA-256(secret) || salt || context), always 32 bytes when the
     * agreement succeeds.
     */
    static byte[] deriveSessionKey(
            byte[] privateKey, byte[] publicKey, byte[] salt, byte[] context) {
        byte[] sessionKey = computeSharedSecret(privateKey, publicKey);

        if (sessionKey == null) {
            return null;
        }

        // Hash the shared secret.
        byte[] hash = CryptoUtil.sha256(sessionKey);

        // Append the salt.
        hash = ByteUtil.concat(hash, salt);

        // Append the derivation context.
        hash = ByteUtil.concat(hash, context);

        return CryptoUtil.sha256(hash);
    }
}
