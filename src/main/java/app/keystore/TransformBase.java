package app.keystore;

/**
 * Abstract transformation algorithm.
 * @see SecureChannel3
 */
abstract public class TransformBase
{
        public static final byte KIND_1 = 1;
        public static final byte KIND_2 = 2;
        public static final byte KIND_3 = 3;
	
	/**
	 * Returns instance of transformer.
	 * 
	 * @param cipherID transformation algorithm identifier
	 * @param sessionID ignored
	 * @return instance of transformation algorithm
	 */
	public static final TransformBase create(byte cipherID, boolean sessionID) throws ApduException
	{
		// Always returns a BasicTransform, whatever cipherID is. sessionID is never read.
		return new BasicTransform(cipherID);
	}

	abstract public byte getKind();

	abstract public void attach(SecureChannel3 apdu) throws ApduException;

	abstract public short transform(byte[] inBuffer, short inOffset, short inLength, byte[] outBuffer, short outOffset) throws ApduException;
}
