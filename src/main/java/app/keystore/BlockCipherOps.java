/*
 * Declares a block write and a single-byte read over key material, which BlockCipherAdapter
 * implements.
 */
package app.keystore;

public interface BlockCipherOps extends MixedRandomSource {
    void writeBlock(byte block[], short length)throws ApduException, NullPointerException, ArrayIndexOutOfBoundsException;

    byte readByte(byte block[], short length)throws ApduException;
}
