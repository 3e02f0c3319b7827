/*
 * Declares secure-session operations: building protected commands, encrypting commands, decrypting
 * and unwrapping responses, deriving keys, handling response status, and holding the session
 * result, key pair and KEK-protection setting.
 */
package app.keystore;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

public interface SeosSessionHandler {
    ProtectedApdu buildSession(ApduCommand command, byte[] data, Byte type);

    byte[] decryptResponse(byte[] data);

    byte[] deriveKey(byte[] data, byte[] key);

    byte[] encryptCommand(byte[] data);

    SessionEstablishmentResult getSessionResult();

    void onResponse(ProtectedApdu apdu, StatusWord status);

    void reset();

    void setKeyPair(SymmetricKeyPair keyPair);

    byte[] unwrap(byte[] data);

    void setKekProtected(KekProtected isKekProtected);
}
