/*
 * Lets a holder give its key parameters, build key-generation parameters from a supplied random
 * source, and accept new keys.
 */
package app.keystore;

import java.security.SecureRandom;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;

public interface KeyPairReceiver {
    public CipherParameters      getKeyParameters      ();
    public KeyGenerationParameters createKeyGenParams(SecureRandom aRandom);
    public void                  setKey                   (CipherParameters pair);
}
