package app.keystore;

public interface SeedableSource extends ByteSource, KeyPairSource {

	public void 
		mixIn(byte[] seed, short seedOff, short len) throws ApduException;

	public short
		drawBytes(byte[] result, short len) throws ApduException;
}
