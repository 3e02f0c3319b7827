package app.keystore;

/** A child node of a document tree. */
public interface SecureInt {
}
