package app.keystore;

/** Encrypts and decrypts with a session's encryption key. */
public interface SymmetricCipher {
    byte[] encrypt(byte[] data);

    byte[] decrypt(byte[] data);
}
