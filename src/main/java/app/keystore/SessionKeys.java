package app.keystore;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

/** A secure-messaging session with the card: MACs and encrypts commands, checks responses. */
public interface SessionKeys extends SymmetricCipher {
    SessionEstablishmentResult getEstablishmentResult();

    void verifyStatusWord(ProtectedApdu response, StatusWord plainStatusWord);

    byte[] encryptResponse(byte[] plainTextResponse);

    void reset();

    byte[] encryptCommand(byte[] header, byte[] data);

    ProtectedApdu wrapCommand(ApduCommand command, byte[] data, Byte le);

    void setKeyPair(SymmetricKeyPair keyPair);

    void protectWithKek(KekProtected kekProtected);
}
