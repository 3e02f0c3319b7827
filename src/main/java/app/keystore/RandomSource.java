package app.keystore;

public interface RandomSource extends KeySource, SeedSink {
	public short generate(byte[] buf, short len) throws ApduException;

	public void addSeed(byte[] in, short inOff, short len)
			throws ApduException;
}
