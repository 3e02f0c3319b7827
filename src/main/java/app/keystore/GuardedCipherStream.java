package app.keystore;

import java.io.IOException;
import java.io.InputStream;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/** Decrypts a stream; a failure of the cipher surfaces as an IOException instead of a truncated stream. */
public class GuardedCipherStream extends CipherInputStream {
    private final Cipher cipher;

    public GuardedCipherStream(InputStream in, Cipher cipher) {
        super(in, cipher);
        this.cipher = cipher;
    }

    @Override
    public int read() throws IOException {
        try {
            return super.read();
        } catch (RuntimeException e) {
            throw new IOException("Decryption with " + cipher.getAlgorithm() + " failed", e);
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            return super.read(b, off, len);
        } catch (RuntimeException e) {
            throw new IOException("Decryption with " + cipher.getAlgorithm() + " failed", e);
        }
    }
}
