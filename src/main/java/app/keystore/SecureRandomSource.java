package app.keystore;

import java.security.SecureRandom;

public class SecureRandomSource extends RandomBase {

	private SecureRandom source;

	public SecureRandomSource() {
		source = new SecureRandom();
	}

	@Override
	public void setSeed(byte[] in, short inOff, short len) {
		byte[] seedBytes = new byte[len];
		for (int i = inOff, j = 0; i < inOff + len; i++, j++) {
			seedBytes[j] = in[i];
		}
		// SecureRandom adds this seed to its existing state rather than replacing it.
		source.setSeed(seedBytes);
	}

	@Override
	public void fillRandom(byte[] result, short off, short len)
			throws ApduException {
		// A negative len throws NegativeArraySizeException.
		byte[] buf = new byte[len];
		source.nextBytes(buf);
		for (int i = 0, j = off; i < len; i++, j++) {
			result[j] = buf[i];
		}
	}
}
