package app.keystore;

/**
 * Every call is handed to the SessionEngine built in the constructor.
 */
public final class CipherSession {

	public static final byte 
		CODE_5 = 0x05,
		CODE_1 = 0x01,
		CODE_3 = 0x03,
		CODE_4 = 0x04,
		CODE_2 = 0x02;
	
	private SessionEngine engine;	
	
	/**
	 * Creates a fresh engine from a cipher code and key size.
	 */
	public CipherSession(byte cipherCode, short keySize) throws ApduException {
		engine = new SessionEngine(cipherCode, keySize);
	}

	public CipherSession(KeySource keySrc, ByteSource ivSrc) throws ApduException {
		engine = new SessionEngine(keySrc, ivSrc);
	}

	public ByteSource getPublic() {
		return engine.getPublic();
	}
	
	public KeySource getSecret() { 
		return engine.getSecret(); 
	}

 	/**
 	 * Refreshes the same engine in place, so the sources returned by getPublic and getSecret come
 	 * from that one engine.
 	 */
 	public final void renew() throws ApduException {
		engine.refresh();
	}
}
