package app.keystore;

/** A node of a document tree that has child nodes. */
public interface TreeNode {
}
