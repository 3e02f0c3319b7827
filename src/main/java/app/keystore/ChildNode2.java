package app.keystore;

/** A child node that a transformer produces from a tree node. */
public interface ChildNode2 extends SecureInt {
}
