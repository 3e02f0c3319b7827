/*
 * Wraps a raw RSA engine in a card-style cipher that gathers input into one block-sized buffer and
 * transforms it as a single block. setKey must run first. It initializes the engine from a
 * KeyPairReceiver channel and sizes the buffer to the engine's input block. decrypt only appends
 * input to the buffer. encrypt appends its input, processes the whole buffer, copies the result
 * out and resets the fill count.
 */
package app.keystore;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;

public class RsaCipherWrapper extends CipherBase {
    public AsymmetricBlockCipher cipher;
    public byte[] buffer;
    public BlockCipherPadding padding;
    public short bufferSize;
    public boolean initialized;
    public byte type;

    public RsaCipherWrapper(byte type) {
        this.type = type;
        // Only type 12 is accepted; any other type signals status 3 and no engine is created.
        if (type != 12) {
            ApduException.throwStatus((short) 3);
            return;
        }
        this.cipher = new RSAEngine();
        this.padding = null;
    }

    @Override
    public void init(Channel channel, byte mode, byte[] data, short offset, short length) throws ApduException {
        // Initialization from key data is not supported and always signals status 1.
        ApduException.throwStatus((short) 1);
    }

    @Override
    public byte getType() {
        return this.type;
    }

    @Override
    public void setKey(Channel channel, byte mode) throws ApduException {
        if (channel == null) {
            ApduException.throwStatus((short) 2);
        }
        if (!channel.isReady()) {
            ApduException.throwStatus((short) 2);
        }
        if (!(channel instanceof KeyPairReceiver)){
            ApduException.throwStatus((short) 1);
        }
        KeyPairReceiver keyPairReceiver = (KeyPairReceiver) channel;
        // Mode 2 initializes the engine for encryption; any other mode initializes it for
        // decryption.
        this.cipher.init(mode == 2, keyPairReceiver.getKeyParameters());
        this.buffer = Memory.allocate((short) this.cipher.getInputBlockSize(), (byte) 2);
        this.bufferSize = 0;
        this.initialized = true;
    }

    @Override
    public short encrypt(byte[] inputData, short offset, short length, byte[] outputData, short outputOffset) throws ApduException {
        if (!this.initialized) {
            ApduException.throwStatus((short) 4);
        }
        // Output space for one output block is checked before any input is buffered.
        if (outputData.length - outputOffset < this.cipher.getOutputBlockSize()) {
            ApduException.throwStatus((short) 5);
        }
        decrypt(inputData, offset, length, outputData, outputOffset);
        // Without padding, the buffer must be exactly full before processing, otherwise status 5
        // is signalled.
        if (this.bufferSize < this.cipher.getInputBlockSize() && this.padding == null) {
            ApduException.throwStatus((short) 5);
        } else if (this.bufferSize < this.cipher.getInputBlockSize()) {
            this.padding.addPadding(this.buffer, this.bufferSize);
        }
        try {
            // The whole buffer is processed, and the fill count is reset only after the block
            // succeeds.
            byte[] encryptedData = this.cipher.processBlock(this.buffer, (short) 0, (short) this.buffer.length);
            this.bufferSize = 0;

            return ArrayOps.copy(encryptedData, (short) 0, outputData, outputOffset, (short) encryptedData.length);
        } catch (InvalidCipherTextException e) {
            ApduException.throwStatus((short) 5);
            return -1;
        }

    }

    @Override
    public short decrypt(byte[] buffer, short offset, short size, byte[] emptyBuffer, short emptyOffset) throws ApduException {
        if (!this.initialized) {
            ApduException.throwStatus((short) 4);
        }
        // Input that would overflow the block signals status 5; otherwise it is appended and the
        // new fill count is returned, so 40 bytes after 60 gives 100.
        if (size > this.buffer.length - this.bufferSize) {
            ApduException.throwStatus((short) 5);
        }
        return this.bufferSize = (short) (this.bufferSize + ArrayOps.copy(buffer, offset, this.buffer, this.bufferSize, size));
    }

}
