package app.keystore;

/** The private half of a key pair (PrivateKey role). */
public interface CipherSlot extends SlotCipherRef {
}
