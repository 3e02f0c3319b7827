package app.keystore;

import java.security.SecureRandom;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;

/**
 * Base of the card's key objects (jCardSim KeyImpl role). The subclasses name the key operations in two ways
 * (hasKey/isValid, getKeyParameters/toParameters, setKey/setParameters, reset/clear); each name hands on to the other,
 * and every subclass overrides one of each pair.
 */
public abstract class DsaKeyBase implements SlotCipherRef {
    public short keySize;
    public byte cipherType;
    public short fieldSize;
    public byte type;

    @Override
    public byte getType() {
        return cipherType != 0 ? cipherType : type;
    }

    @Override
    public short getSize() {
        return keySize != 0 ? keySize : fieldSize;
    }

    @Override
    public boolean hasKey() {
        return isValid();
    }

    public boolean isValid() {
        return hasKey();
    }

    public CipherParameters getKeyParameters() {
        return toParameters();
    }

    public CipherParameters toParameters() {
        return getKeyParameters();
    }

    public void setKey(CipherParameters key) {
        setParameters(key);
    }

    public void setParameters(CipherParameters params) {
        setKey(params);
    }

    public void reset() {
        clear();
    }

    public void clear() {
        reset();
    }

    public KeyGenerationParameters createKeyGenParams(SecureRandom random) {
        return generateKeyParameters(random);
    }

    // Keys without domain parameters generate without them.
    public KeyGenerationParameters generateKeyParameters(SecureRandom random) {
        return null;
    }
}
