package app.keystore;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

/**
 * <b>RSA</b> cipher type using the Chinese Remainder Theorem (CRT) key parts.
 */
public class RsaCrtEngine extends RsaKeyEngine implements RsaCrtKeyParts 
{
	public KeyBuffer p = new KeyBuffer();
	
	public KeyBuffer q = new KeyBuffer();
	
	public KeyBuffer dp1 = new KeyBuffer();
	
	public KeyBuffer dq1 = new KeyBuffer();
	
	public KeyBuffer pq = new KeyBuffer();
	
	/**
	 * Creates instance of CRT <b>RSA</b> cipher.
	 */
	public RsaCrtEngine(short bitLength)
	{
		// keyType is assigned after super, so it replaces any value the superclass constructor
		// set.
		super(true, bitLength);
		keyType = 6;
	}
	
	/**
	 * Creates instance of CRT <b>RSA</b> cipher from private key parameters.
	 */
	public RsaCrtEngine(RSAPrivateCrtKeyParameters priv)
	{
		// For CRT parameters, getExponent is the private exponent. It is passed together with the
		// modulus.
		super(new RSAKeyParameters(true, priv.getModulus(), priv.getExponent()));
		keyType = 6;
		
		setParameters(priv);
	}
	
	/**
	 * Sets the DP part.
	 * 
	 * @param buffer sequential data buffer
	 * @param bOff data offset
	 * @param bLen data length
	 */  
	@Override
	public void sendFrame(byte[] buffer, short bOff, short bLen) throws ApduException 
	{
		dp1.setBytes(buffer, bOff, bLen);
	}

	/**
	 * Sets the Q part.
	 * 
	 * @param buffer sequential data buffer
	 * @param bOff data offset
	 * @param bLen data length
	 */  
	@Override
	public void sendBlock(byte[] buffer, short bOff, short bLen) throws ApduException 
	{
		q.setBytes(buffer, bOff, bLen);
	}

	/**
	 * Receive DQ1 part.
	 * 
	 * @param outBuffer buffer to receive data
	 * @param outOffset buffer offset
	 */  
	@Override
	public short receiveFrame(byte[] outBuffer, short outOffset) 
	{
		return dq1.getBytes(outBuffer, outOffset);
	}

	/**
	 * Receive PQ part.
	 * 
	 * @param outBuffer buffer to receive data
	 * @param outOffset buffer offset
	 */  
	@Override
	public short receiveBlock(byte[] outBuffer, short outOffset) 
	{
		return pq.getBytes(outBuffer, outOffset);
	}
	
	/**
	 * Returns instance of Bouncy Castle compatible private key parameters.
	 * Fails if any of the key parts is not set.
	 *
	 * @return instance of private key parameters.
	 */
	@Override
	public CipherParameters getParameters()
	{
		if (!isInitialized())
			ApduException.throwException2((short) 2);
		
		// The modulus is rebuilt as p times q. Both exponents are passed as null, so only the CRT
		// parts carry key material. Fails with code 2 while any part is unset.
		return new RSAPrivateCrtKeyParameters(p.getValue().multiply(q.getValue()), null, null, 
			  p.getValue(), q.getValue(), dp1.getValue(), dq1.getValue(), pq.getValue());
	}
	
	/**
	 * Tells if BigIntegers are initialized and filled properly.
	 * 
	 * @return true if all integers are set
	 */
	@Override
	public boolean isInitialized()
	{
		return p.isSet() && q.isSet() && dp1.isSet() && dq1.isSet() && pq.isSet();
	}

	/**
	 * Initializes big integer data with Bouncy Castle compatible private key parameters.
	 *
	 * @param parameters private key parameters.
	 */
	@Override
	public void setParameters(CipherParameters parameters)
	{
		// Any parameters that are not CRT private key parameters throw ClassCastException here.
		RSAPrivateCrtKeyParameters privParams = (RSAPrivateCrtKeyParameters) parameters;

		p.setValue(privParams.getP());
		q.setValue(privParams.getQ());
		dp1.setValue(privParams.getDP());
		dq1.setValue(privParams.getDQ());
		// pq receives the q inverse value.
		pq.setValue(privParams.getQInv());
	}
	
	/**
	 * Reset internal big integers.
	 */
	@Override
	public void reset()
	{
		// Clears the superclass state first, then every CRT part.
		super.reset();
		
		p.clear();
		q.clear();
		dp1.clear();
		dq1.clear();
		pq.clear();
	}
	
	/**
	 * The send and receive methods of one pair reach different parts: sendPart sets p, but
	 * receivePart returns q.
	 */
	@Override
	public void sendPart(byte[] buffer, short bOff, short bLen) throws ApduException 
	{
		p.setBytes(buffer, bOff, bLen);
	}

	@Override
	public short receivePart(byte[] outBuffer, short outOffset) 
	{
		return q.getBytes(outBuffer, outOffset);
	}

	/**
	 * sendLast sets pq, while receiveLast returns dp1.
	 */
	@Override
	public void sendLast(byte[] buffer, short bOff, short bLen) throws ApduException 
	{
		pq.setBytes(buffer, bOff, bLen);
	}

	@Override
	public short receiveLast(byte[] outBuffer, short outOffset) 
	{
		return dp1.getBytes(outBuffer, outOffset);
	}

	/**
	 * receiveTail returns p, while sendTail sets dq1.
	 */
	@Override
	public short receiveTail(byte[] outBuffer, short outOffset) 
	{
		return p.getBytes(outBuffer, outOffset);
	}

	@Override
	public void sendTail(byte[] buffer, short bOff, short bLen) throws ApduException 
	{
		dq1.setBytes(buffer, bOff, bLen);
	}
}
