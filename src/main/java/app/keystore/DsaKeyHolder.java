package app.keystore;

import java.security.SecureRandom;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.generators.DSAParametersGenerator;
import org.bouncycastle.crypto.params.DSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.DSAParameters;

/** Base of the DSA keys: the domain parameters P, Q and G (jCardSim DSAKeyImpl role). */
public abstract class DsaKeyHolder extends DsaKeyBase {
    public KeyBuffer p = new KeyBuffer();
    public KeyBuffer q = new KeyBuffer();
    public KeyBuffer g = new KeyBuffer();

    public DsaKeyHolder(byte type, short size) {
        this.type = type;
        this.keySize = size;
    }

    public DsaKeyHolder(DSAKeyParameters params) {
        this.type = params.isPrivate() ? (byte) 8 : (byte) 7;
        this.keySize = (short) params.getParameters().getP().bitLength();
        DSAParameters domain = params.getParameters();
        p.setValue(domain.getP());
        q.setValue(domain.getQ());
        g.setValue(domain.getG());
    }

    public static KeyGenerationParameters createDsaParams(short keySize, SecureRandom random) {
        DSAParametersGenerator generator = new DSAParametersGenerator();
        generator.init(keySize, 80, random);
        return new DSAKeyGenerationParameters(random, generator.generateParameters());
    }

    @Override
    public boolean isValid() {
        return p.isInitialized() && q.isInitialized() && g.isInitialized();
    }

    public boolean hasValidState() {
        return isValid();
    }

    @Override
    public boolean hasKey() {
        return hasValidState();
    }

    @Override
    public CipherParameters toParameters() {
        if (!isValid()) {
            ApduException.fail((short) 2);
        }
        return new DSAKeyParameters(type == 8, new DSAParameters(p.toBigInteger(), q.toBigInteger(), g.toBigInteger()));
    }

    @Override
    public CipherParameters getKeyParameters() {
        return toParameters();
    }

    @Override
    public void setParameters(CipherParameters params) {
        DSAParameters domain = ((DSAKeyParameters) params).getParameters();
        p.setValue(domain.getP());
        q.setValue(domain.getQ());
        g.setValue(domain.getG());
    }

    @Override
    public void clear() {
        p.clear();
        q.clear();
        g.clear();
    }

    @Override
    public void reset() {
        clear();
    }

    @Override
    public KeyGenerationParameters generateKeyParameters(SecureRandom random) {
        if (isValid()) {
            return new DSAKeyGenerationParameters(random,
                    new DSAParameters(p.toBigInteger(), q.toBigInteger(), g.toBigInteger()));
        }
        return createDsaParams(keySize, random);
    }
}
