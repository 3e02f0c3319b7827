/*
 * Adds nothing to SlotCipherRef; KeyPairManager stores the public half of a generated pair in it.
 */
package app.keystore;

public interface CipherContext extends SlotCipherRef {
}
