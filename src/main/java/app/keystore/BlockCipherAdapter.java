/*
 * Wraps a symmetric key held in a KeyBuffer and turns it into Bouncy Castle cipher objects. The
 * constructor picks the buffer variant from cipherType, and the write methods load key bytes into
 * that buffer. createCipher and getKeyParameters then build an engine and a KeyParameter from the
 * same bytes, and both first check that the buffer is initialized. One writeBlock and readByte
 * body satisfies both BlockWriter and BlockCipherOps.
 */
package app.keystore;

import java.security.SecureRandom;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.params.KeyParameter;

public class BlockCipherAdapter extends DsaKeyBase implements BlockWriter, BlockCipherOps
{
    public KeyBuffer delegate;

    @Override
    public void writeBlock(byte[] block, short length)
            throws ApduException, NullPointerException, ArrayIndexOutOfBoundsException
    {
        // The third argument is the key length in bytes, taken from the inherited keySize; a
        // 128-bit key gives 16.
        delegate.load(block, length, (short) (keySize / 8));
    }

    @Override
    public byte readByte(byte[] block, short offset)
    {
        // Only the low 8 bits of the int that copyTo returns survive the cast.
        return (byte) delegate.copyTo(block, offset);
    }

    public BlockCipher createCipher()
            throws ApduException
    {
        // Status 2 is reported through ApduException when no key bytes have been loaded yet.
        if (!delegate.isInitialized()) {
            ApduException.throwApdu((short) 2);
        }

        switch (cipherType) {
            case 1:
            case 2:
            case 3:
                // Only 64, 128 and 192 bit DES keys get an engine
                if (keySize == 128 || keySize == 192) {
                    return new DESedeEngine();
                }
                // Any other DES size, such as 256, yields null, so callers must check the result.
                return (keySize == 64 ? new DESEngine() : null);
            // These types return an AES engine whatever keySize holds.
            case 13:
            case 14:
            case 15:
                return new AESEngine();
        }

        return null;
    }

    @Override
    public void reset() {
        delegate.clear();
    }

    @Override
    public boolean hasKey() {
        return delegate.isInitialized();
    }

    @Override
    public CipherParameters getKeyParameters()
            throws ApduException
    {
        if (!delegate.isInitialized()) {
            ApduException.throwApdu((short) 2);
        }
        return new KeyParameter(delegate.toByteArray((byte) 1));
    }

    @Override
    public KeyGenerationParameters createKeyGenParams(SecureRandom random) {
        // Returning null lets KeyPairManager.initGenerator fall back to building its own default
        // parameters.
        return null;
    }

    @Override
    public void setKey(CipherParameters key) {
        // Any key that is not a KeyParameter fails here with ClassCastException.
        delegate.setBytes(((KeyParameter) key).getKey());
    }

    public void writeKeyBytes(byte[] block, short offset, short length)
            throws ApduException, NullPointerException, ArrayIndexOutOfBoundsException
    {
        delegate.load(block, offset, length);
    }

    public BlockCipherAdapter(byte cipherType, short keySize) {
        this.keySize = keySize;
        this.cipherType = cipherType;

        // The types pair up on buffer variants: 1 and 13, 2 and 14, 3 and 15. For example, type 14
        // gets KeyBuffer 2.
        switch (cipherType) {
            case 1:
            case 13:
                delegate = new KeyBuffer((byte) 1);
                break;
            case 2:
            case 14:
                delegate = new KeyBuffer((byte) 2);
                break;
            case 3:
            case 15:
                delegate = new KeyBuffer((byte) 0);
                break;
            // Unlisted types leave delegate null, so any later call through it throws
            // NullPointerException.
            default:
                break;
        }
    }
}
