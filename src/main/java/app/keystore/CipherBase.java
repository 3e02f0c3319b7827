package app.keystore;

/**
 * Specifies interface of data ciphers.
 * 
 * @see BlockCipher2
 * @see RsaCipherWrapper
 */
public abstract class CipherBase
{
    /**
     * Type IDs run from 1 to 15. IDs 3 and 4 have no constant here. create() splits them between
     * block and RSA ciphers.
     */
    public static final byte TYPE_ID_1 = 1;
    public static final byte TYPE_ID_2 = 2;
    public static final byte TYPE_ID_5 = 5;
    public static final byte TYPE_ID_6 = 6;
    public static final byte TYPE_ID_7 = 7;
    public static final byte TYPE_ID_8 = 8;
    public static final byte TYPE_ID_9 = 9;
    public static final byte TYPE_ID_10 = 10;
    public static final byte TYPE_ID_11 = 11;
    public static final byte TYPE_ID_12 = 12;
    public static final byte TYPE_ID_13 = 13;
    public static final byte TYPE_ID_14 = 14;
    public static final byte TYPE_ID_15 = 15;

    public static final byte MODE_1 = 1;
    public static final byte MODE_2 = 2;
    public static final byte MODE_3 = 3;
    public static final byte MODE_4 = 4;
    
	/**
	 * Returns instance of cipher type.
	 * 
	 * @param type cipher algorithm type
	 * @param inPlace ignored
	 * @return instance of cipher type
	 */
    public static final CipherBase create(byte type, boolean inPlace) throws ApduException
	{
		switch (type) 
		{
			case TYPE_ID_1:
			case TYPE_ID_2:
			// Types 3 and 4 have no named constant but also map to the block cipher.
			case 3:
			case 4:
			case TYPE_ID_5:
			case TYPE_ID_6:
			case TYPE_ID_7:
			case TYPE_ID_8:
			case TYPE_ID_13:
			case TYPE_ID_14:
				return new BlockCipher2(type);
				
			case TYPE_ID_9:
			case TYPE_ID_10:
			case TYPE_ID_11:
			case TYPE_ID_12:
			case TYPE_ID_15:
				return new RsaCipherWrapper(type);
				
			default:
				// An unknown type fails with code 3.
				ApduException.throwException2((short) 3);
		}
		
		// Reached only if throwException2 returns normally, in which case the caller gets null.
		return null;
	}
	
	/**
	 * Returns type of cipher type.
	 */
	public abstract byte getType();
	
	/**
	 * Initializes cipher.
	 * 
	 * @param apdu APDU object
	 * @param mode cipher mode
	 */
	abstract public void setKey(Channel apdu, byte mode) throws ApduException;

	/**
	 * Encrypts sequential data.
	 *
	 * @param inBuffer plain data input buffer
	 * @param inOffset plain data offset
	 * @param inLength plain data length
	 * @param outBuffer cipher data output buffer
	 * @param outOffset cipher data offset
	 * @return cipher data length
	 */
	abstract public short encrypt(byte inBuffer[], short inOffset, short inLength, byte outBuffer[], short outOffset) throws ApduException;	

	/**
	 * Decrypts sequential data.
	 *
	 * @param inBuffer cipher data input buffer
	 * @param inOffset cipher data offset
	 * @param inLength cipher data length
	 * @param outBuffer plain data output buffer
	 * @param outOffset plain data offset
	 * @return plain data length
	 */
	abstract public short decrypt(byte inBuffer[], short inOffset, short inLength, byte outBuffer[], short outOffset) throws ApduException;
	
	/**
	 * Processes inbound and outbound data using cipher.
	 * 
	 * @param apdu APDU object
	 * @param mode cipher mode
	 * @param inBuffer input data buffer
	 * @param inOffset input data offset
	 * @param inLength input data length
	 */
	abstract public void init(Channel apdu, byte mode, byte inBuffer[], short inOffset, short inLength) throws ApduException;
}
