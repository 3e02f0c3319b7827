package app.keystore;

/**
 * Combines key and seed roles and adds key import and export.
 */
public interface RandomSource extends KeySource, SeedSink {
	public short exportKey(byte[] buf, short len) throws ApduException;

	public void importKey(byte[] in, short inOff, short len)
			throws ApduException;
}
