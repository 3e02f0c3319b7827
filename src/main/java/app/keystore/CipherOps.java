package app.keystore;

public interface CipherOps {
  /**
   * The declared unchecked exceptions mean a bad offset, length or null array can escape from this
   * method.
   */
  public boolean checkBytes(byte[] data, short offset, byte len)
    throws ArrayIndexOutOfBoundsException, NullPointerException;

  public boolean isReady();

  public byte getMode();

  public void reset();
}
