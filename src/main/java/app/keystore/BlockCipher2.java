package app.keystore;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * DES and AES cipher of the card (javacard Cipher role). Types 1-4 DES-CBC and 5-8 DES-ECB with no padding,
 * ISO 9797 method 1, method 2 and PKCS#5; 13 AES-CBC and 14 AES-ECB without padding. Mode 2 encrypts.
 */
public class BlockCipher2 extends CipherBase {
    private final byte type;
    private BufferedBlockCipher cipher;

    public BlockCipher2(byte type) {
        this.type = type;
    }

    @Override
    public byte getType() {
        return type;
    }

    @Override
    public void setKey(Channel key, byte mode) throws ApduException {
        start(key, mode, null, (short) 0, (short) 0);
    }

    @Override
    public void init(Channel key, byte mode, byte[] iv, short ivOffset, short ivLength) throws ApduException {
        start(key, mode, iv, ivOffset, ivLength);
    }

    private void start(Channel key, byte mode, byte[] iv, short ivOffset, short ivLength) throws ApduException {
        if (key == null || !key.isReady()) {
            ApduException.throwStatus((short) 2);
        }
        if (!(key instanceof BlockCipherAdapter)) {
            ApduException.throwStatus((short) 1);
        }
        if (mode != MODE_1 && mode != MODE_2) {
            ApduException.throwStatus((short) 1);
        }
        BlockCipherAdapter adapter = (BlockCipherAdapter) key;
        BlockCipher engine = adapter.createCipher();
        boolean cbc = type <= 4 || type == 13;
        if (cbc) {
            engine = new CBCBlockCipher(engine);
        } else if (iv != null) {
            ApduException.throwStatus((short) 1);
        }
        switch (type) {
            case 2:
            case 6:
                cipher = new PaddedBufferedBlockCipher(engine, new ZeroBytePadding());
                break;
            case 3:
            case 7:
                cipher = new PaddedBufferedBlockCipher(engine, new ISO7816d4Padding());
                break;
            case 4:
            case 8:
                cipher = new PaddedBufferedBlockCipher(engine, new PKCS7Padding());
                break;
            default:
                cipher = new BufferedBlockCipher(engine);
        }
        if (cbc) {
            byte[] vector = new byte[engine.getBlockSize()];
            if (iv != null) {
                if (ivLength != vector.length) {
                    ApduException.throwStatus((short) 1);
                }
                System.arraycopy(iv, ivOffset, vector, 0, ivLength);
            }
            cipher.init(mode == MODE_2, new ParametersWithIV(adapter.getKeyParameters(), vector));
        } else {
            cipher.init(mode == MODE_2, adapter.getKeyParameters());
        }
    }

    // Finishes the operation: processes the rest of the input and the padding.
    @Override
    public short encrypt(byte[] inBuffer, short inOffset, short inLength, byte[] outBuffer, short outOffset) throws ApduException {
        short length = decrypt(inBuffer, inOffset, inLength, outBuffer, outOffset);
        try {
            return (short) (length + cipher.doFinal(outBuffer, outOffset + length));
        } catch (InvalidCipherTextException | IllegalStateException e) {
            ApduException.throwStatus((short) 5);
            return -1;
        }
    }

    // Processes input and returns the bytes written so far.
    @Override
    public short decrypt(byte[] inBuffer, short inOffset, short inLength, byte[] outBuffer, short outOffset) throws ApduException {
        if (cipher == null) {
            ApduException.throwStatus((short) 4);
        }
        return (short) cipher.processBytes(inBuffer, inOffset, inLength, outBuffer, outOffset);
    }
}
