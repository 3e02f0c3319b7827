/*
 * Computes a CMAC tag over AES with a caller-chosen starting chain. initialize creates the cipher,
 * derives two subkeys by encrypting a zero block and doubling it twice in GF(2^128), and sets the
 * chain. update runs CBC over complete blocks but always holds back the last 1 to 16 bytes. finish
 * combines that held-back block with subkey 1 or subkey 2, depending on whether it is full,
 * encrypts it and returns the tag. initialize must run before update or finish.
 */
package com.telmerex.mobile.sdk.crypto2;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

// Simple CMAC implementation on top of AES/ECB

final class CmacEngine {

    /**
     * ECB encryptor under the CMAC key, created fresh on every initialize.
     */
    private Cipher cipher = null;
    private CmacState state = null;
    /**
     * Running CBC value: first the starting IV, then the ciphertext of each processed block, and
     * finally the tag. getIV returns a copy, so in-place XORs never change the caller's IV array.
     */
    private byte[] chain = null;

    void initialize(Key key, AlgorithmParameterSpec parameterSpec)
    throws InvalidAlgorithmParameterException, InvalidKeyException {
        // A new state drops any bytes buffered by earlier updates.
        state = new CmacState();

        if (parameterSpec != null) {
            chain = ((IvParameterSpec) parameterSpec).getIV();
        } else {
            chain = filledBytes(AesCryptoEngine.AES_BLOCK_COUNT);
        }

        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch(NoSuchAlgorithmException e ) {
            throw new InvalidAlgorithmParameterException();
        } catch(NoSuchPaddingException e) {
            throw new InvalidAlgorithmParameterException();
        }

        cipher.init(Cipher.ENCRYPT_MODE, key);

        // find Cmac Subkeys
        state.bufferLength = 0;
        // The zeroed block is encrypted to give the value both subkeys are derived from.
        Arrays.fill(state.subKey1, AesCryptoEngine.EMPTY_BYTE);

        try {
            state.subKey1 = cipher.doFinal(state.subKey1);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // A checked cipher exception falls back to a zero block, while runtime exceptions pass
            // through.
            state.subKey1 = filledBytes(AesCryptoEngine.AES_BLOCK_COUNT);
        }

        // The top bit of byte 0 is the bit the one-bit left shift pushes out. If it was set, 0x87
        // is XORed into the last byte. For example, a block starting 0x80 and ending 0x01 ends in
        // 0x02 ^ 0x87 = 0x85.
        boolean overflow = (state.subKey1[0] & 0x80) > 0;

        // Each byte shifts left and takes the next byte's high bit as its new low bit. The next
        // byte is read before it is shifted itself, so the carried bit is the original one.
        for (int i = 0; i < AesCryptoEngine.AES_BLOCK_COUNT - 1; i++) {
            state.subKey1[i] = (byte) (state.subKey1[i] << 1);
            if ((state.subKey1[i + 1] & 0x80) == 0x80) {
                state.subKey1[i] = (byte) (state.subKey1[i] | 1);
            }
        }
        state.subKey1[AesCryptoEngine.AES_BLOCK_COUNT - 1] =
                (byte) (state.subKey1[AesCryptoEngine.AES_BLOCK_COUNT - 1] << 1);

        if (overflow) {
            state.subKey1[AesCryptoEngine.AES_BLOCK_COUNT - 1] =
                    (byte) (state.subKey1[AesCryptoEngine.AES_BLOCK_COUNT - 1]
                            ^ 0x87);
        }

        // subKey2 is the same doubling applied to subKey1.
        state.subKey2 = Arrays.copyOf(state.subKey1, state.subKey1.length);
        overflow = (state.subKey2[0] & 0x80) > 0;

        for (int i = 0; i < AesCryptoEngine.AES_BLOCK_COUNT - 1; i++) {
            state.subKey2[i] = (byte) (state.subKey2[i] << 1);
            if ((state.subKey2[i + 1] & 0x80) == 0x80) {
                state.subKey2[i] = (byte) (state.subKey2[i] | 1);
            }
        }
        state.subKey2[AesCryptoEngine.AES_BLOCK_COUNT - 1] =
                (byte) (state.subKey2[AesCryptoEngine.AES_BLOCK_COUNT - 1] << 1);

        if (overflow) {
            state.subKey2[AesCryptoEngine.AES_BLOCK_COUNT - 1] =
                    (byte) (state.subKey2[AesCryptoEngine.AES_BLOCK_COUNT - 1]
                            ^ 0x87);
        }
    }

    void update(byte[] message) {
        updateBlocks(message, message.length);
    }

    byte[] finish() {

        // checks on init() needed
        if (chain == null) {
            throw new IllegalStateException("CMAC not initialized");
        }

        // A partial or empty final block gets 0x80 padding, then zeros that need no XOR, and is
        // combined with subkey 2. For example, with 5 buffered bytes, bytes 0 to 4 of the chain
        // take the data and byte 5 takes 0x80.
        if (state.bufferLength != AesCryptoEngine.AES_BLOCK_COUNT) {
            int sByte;
            for (sByte = 0; sByte < state.bufferLength; sByte++) {
                chain[sByte] = (byte) (chain[sByte] ^ state.buffer[sByte]);
            }

            chain[sByte] = (byte) (chain[sByte] ^ 0x80);
            chain = AesCryptoEngine.xorBlocks(chain, state.subKey2);
        } else {
            // A full final block is XORed into the chain and combined with subkey 1.
            chain = AesCryptoEngine.xorBlocks(chain, state.buffer);
            chain = AesCryptoEngine.xorBlocks(chain, state.subKey1);
        }

        try {
            chain = cipher.doFinal(chain);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            chain = filledBytes(AesCryptoEngine.AES_BLOCK_COUNT);
        }
        // Only the buffered length is reset. The returned array is the chain field itself, so a
        // further update continues from the tag.
        state.bufferLength = 0;

        return chain;
    }

    private void updateBlocks(byte[] message, int msgLen) {

        // process every full block while more data follows; the last block stays buffered
        int offset = 0;
        // The strict comparison holds a block back even when the data ends exactly on a block
        // edge, so finish can still tell a full last block from a partial one. For example, with
        // nothing buffered, 32 bytes process one block and buffer 16, and 16 bytes process no
        // block.
        while (msgLen + state.bufferLength > offset + AesCryptoEngine.AES_BLOCK_COUNT) {
            System.arraycopy(message, offset, state.buffer, state.bufferLength,
                             AesCryptoEngine.AES_BLOCK_COUNT - state.bufferLength);

            // Advances by the number of bytes needed to fill the buffer, e.g. 12 when 4 were
            // already buffered.
            offset += AesCryptoEngine.AES_BLOCK_COUNT - state.bufferLength;

            state.bufferLength = 0;

            chain = AesCryptoEngine.xorBlocks(chain, state.buffer);

            try {
                chain = cipher.doFinal(chain);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                chain = filledBytes(AesCryptoEngine.AES_BLOCK_COUNT);
            }
        }

        // The remainder, at most 16 bytes including what was already buffered, waits for the next
        // update or for finish.
        System.arraycopy(message, offset, state.buffer, state.bufferLength, msgLen - offset);
        state.bufferLength += msgLen - offset;
    }

    /**
     * Returns a zero-filled array of the given length, used as the fallback chain or subkey.
     */
    private static byte[] filledBytes(int length) {
        byte[] filled = new byte[length];

        for (int index = 0; index < length; index++) {
            filled[index] = (byte) 0;
        }

        return filled;
    }
}
