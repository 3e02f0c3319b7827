/*
 * Declares a block driver that takes plain and associated data, reports output and block sizes,
 * and writes and reads blocks; each call may throw ApduException.
 */
package app.keystore;

public interface BlockDriver
{
  public void update(byte[] buf, short off, short len) throws ApduException;

  public void updateAad(byte[] buf, short off, short len) throws ApduException;

  public short getOutputSize(byte[] buf, short off) throws ApduException;

  public short getBlockSize(byte[] buf, short off) throws ApduException;

  public void writeBlock(byte[] buf, short off, short len) throws ApduException;

  public short readBlock(byte[] buf, short off) throws ApduException;
}
