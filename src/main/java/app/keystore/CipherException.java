package app.keystore;

/**
 * Thrown with one of the CODE_ status values; the constants are declared out of numeric order.
 */
public class CipherException extends StatusException {
  public static final short CODE_1 = 0x00001;
  public static final short CODE_4 = 0x00004;
  public static final short CODE_3 = 0x00003;
  public static final short CODE_2 = 0x00002;

	public CipherException(short status) {
		super(status);
	}

	/**
	 * Always throws, so code after a call to it never runs.
	 */
	public static void fail(short status) throws CipherException {
		throw new CipherException(status);
	}
}
