package app.keystore;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

public class DigestEngine extends DigestBase {
	
	private byte algoCode;
	private Digest digEngine;

	/**
	 * Codes 1 to 4 select SHA-1, MD5, RIPEMD-160 and SHA-256; any other code goes to
	 * ApduException.fail with status 3.
	 */
	public DigestEngine(byte algoCode) {
		this.algoCode = algoCode;
		switch(algoCode) {
			case 1:
				digEngine = new SHA1Digest();
			break; case 2:
				digEngine = new MD5Digest();
			break; case 3:
				digEngine = new RIPEMD160Digest();
			break; case 4:
				digEngine = new SHA256Digest();
			break; default: 
				ApduException.fail((short) 3);
			}
	}

	@Override
	public void reset() {
		digEngine.reset();
	}

	@Override
	public byte getAlgorithm() {
		return algoCode;
	}

	/**
	 * The largest size is 32 bytes for SHA-256, so the byte cast cannot overflow.
	 */
	@Override
	public byte digestSize() {
		return (byte) digEngine.getDigestSize();
	}

	@Override
	public void update(byte[] in, short inOff, short len) {
		digEngine.update(in, inOff, len);
	}

	/**
	 * Hashes the last chunk, then writes the digest into base at baseOff.
	 */
	@Override
	public short finish(byte[] in, short inOff, short len, byte[] base, 
		short baseOff) {

		digEngine.update(in, inOff, len);
		// doFinal also resets the digest, so the next update starts a new hash.
		return (short) digEngine.doFinal(base, baseOff);
	}
}
