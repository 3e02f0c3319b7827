package com.assaabloy.seos.access.crypto;

import com.assaabloy.seos.access.util.SeosException;

import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/** A {@link SymmetricKey} computed with Bouncy Castle's AES / DESede engines. */
public class SymmetricKeyBc implements SymmetricKey {
    private final EncryptionAlgorithm algorithm;
    private final byte[] key;

    public SymmetricKeyBc(EncryptionAlgorithm algorithm, byte[] key) {
        if (key == null || key.length != algorithm.keySize()) {
            throw new IllegalArgumentException("A " + algorithm + " key has " + algorithm.keySize() + " bytes");
        }
        this.algorithm = algorithm;
        this.key = key.clone();
    }

    private BlockCipher engine() {
        return algorithm == EncryptionAlgorithm.AES_128 ? new AESEngine() : new DESedeEngine();
    }

    @Override
    public EncryptionAlgorithm algorithm() {
        return algorithm;
    }

    @Override
    public byte[] cmac(byte[] data) {
        CMac mac = new CMac(engine());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] iv, boolean pad) {
        byte[] input = data;
        if (pad) {
            int bs = algorithm.blockSize();
            input = Arrays.copyOf(data, (data.length / bs + 1) * bs);
            new ISO7816d4Padding().addPadding(input, data.length);
        }
        return cbc(true, input, iv);
    }

    @Override
    public byte[] decrypt(byte[] data, byte[] iv, boolean pad) {
        byte[] plain = cbc(false, data, iv);
        if (!pad) {
            return plain;
        }
        try {
            int padCount = new ISO7816d4Padding().padCount(plain);
            return Arrays.copyOf(plain, plain.length - padCount);
        } catch (InvalidCipherTextException e) {
            throw new SeosException("Invalid padding");
        }
    }

    private byte[] cbc(boolean encrypt, byte[] data, byte[] iv) {
        int bs = algorithm.blockSize();
        if (data.length % bs != 0) {
            throw new SeosException("Data length " + data.length + " is not a multiple of the block size " + bs);
        }
        CBCBlockCipher cipher = new CBCBlockCipher(engine());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv == null ? new byte[bs] : iv));
        byte[] out = new byte[data.length];
        for (int off = 0; off < data.length; off += bs) {
            cipher.processBlock(data, off, out, off);
        }
        return out;
    }
}
