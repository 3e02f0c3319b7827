package app.keystore;

/** A public key of the card (PublicKey role). */
public interface KeySource {
}
