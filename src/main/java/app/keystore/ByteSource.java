package app.keystore;

/** A private key of the card (PrivateKey role). */
public interface ByteSource {
}
