package app.keystore;

/**
 * Base for block processors, created by kind.
 */
public abstract class BlockCipherFactory
{
  public static final byte KIND_1 = 1;
  public static final byte KIND_2 = 2;

  /**
   * Kinds other than KIND_1 and KIND_2 are rejected with reason code 3; the return after
   * throwError is still required for the method to compile.
   */
  public static final BlockCipherFactory create(byte algorithm) throws ApduException
  {
    switch(algorithm)
    {
    case KIND_1:
    {
      return new KeyDigest();
    }
    case KIND_2:
    {
      return new SecureRandomSource();
    }
    default:
    {
      ApduException.throwError((short)3);
      return null;
    }
    }
  }

  /**
   * Processes a block, updating the current operation.
   */
  public abstract void processBlock(byte[] inBuffer, short inOffset, short size);

  /**
   * Processes a final block.
   */
  public abstract void finishBlock(byte[] inBuffer, short inOffset, short inLength)
    throws ApduException;
}
