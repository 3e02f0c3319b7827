package app.keystore;

public abstract class CipherFactory
{
  /**
   * These are single-bit values (1, 2, 4) that can be combined with bitwise OR.
   */
  public static final byte FLAG_1 = (byte)(1 << 0);
  public static final byte FLAG_2 = (byte)(1 << 1);
  public static final byte FLAG_4 = (byte)(1 << 2);
  public static final byte LEVEL_3 = 3;
  public static final short SIZE_20 = 20;

  /**
   * Create a digest engine for the algorithm.
   * @param algorithm            the desired algorithm.
   * @param flag                 if set, reason code 3 is thrown.
   */
  public static final CipherFactory create(byte algorithm, boolean flag)
    throws ApduException
  {
    // When flag is set, no engine is created; the algorithm byte is passed through to DigestEngine
    // without any check here.
    if(flag) ApduException.throwError((short)3);
    return new DigestEngine(algorithm);
  }

  public abstract void reset();

  public abstract byte getMode();

  public abstract byte getKeyLength();

  /**
   * Processes a message block, updating the current operation.
   */
  public abstract void update(byte[] in, short inOff, short inLen);

  /**
   * Processes a final message block, completing the operation.
   *
   * @param in               Input buffer containing the message
   * @param inOff            Start of the message within the input buffer
   * @param inLen            Length of the message
   * @param out              Output buffer to store the output
   * @param outOff           Start of where to store the output.
   *
   * @return                 The number of output bytes written to the output buffer
   */
  public abstract short doFinal(byte[] in, short inOff, short inLen,
    byte[] out, short outOff);
}
