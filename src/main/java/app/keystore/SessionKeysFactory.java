/*
 * Builds SessionKeys objects, each one a SecureMessaging instance. One path copies the encryption
 * algorithm, the four derived keys (encryption, MAC, KEK encryption, KEK MAC) and the send
 * sequence counter from a finished session establishment. The other path passes the algorithms and
 * authentication randoms to SecureMessaging.create.
 */
package app.keystore;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;

public final class SessionKeysFactory {
    private SessionKeysFactory() {
    }

    public static SessionKeys createSession(SessionEstablishmentResult sessionEstablishmentResult) {
        return new SecureMessaging(sessionEstablishmentResult.encryptionAlgorithm(), sessionEstablishmentResult.derivationResult().encryptionKey(), sessionEstablishmentResult.derivationResult().macKey(), sessionEstablishmentResult.derivationResult().kekEncryptionKey(), sessionEstablishmentResult.derivationResult().kekMacKey(), sessionEstablishmentResult.sendSequenceCounter());
    }

    public static SessionKeys createSessionFromParts(EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm, AuthRandoms keyMaterial) {
        return SecureMessaging.create(encryptionAlgorithm, hashAlgorithm, keyMaterial);
    }
}
