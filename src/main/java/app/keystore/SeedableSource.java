package app.keystore;

/**
 * Adds key import and export to a byte and key-pair source.
 */
public interface SeedableSource extends ByteSource, KeyPairSource {

	public void 
		importKey(byte[] seed, short seedOff, short len) throws ApduException;

	public short
		exportKey(byte[] result, short len) throws ApduException;
}
