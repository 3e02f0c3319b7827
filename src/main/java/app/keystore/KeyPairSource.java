package app.keystore;

/** A DSA key (DSAKey role). */
public interface KeyPairSource {
}
