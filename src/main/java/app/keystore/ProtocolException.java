package app.keystore;

public class ProtocolException extends StatusException {
  
	public ProtocolException(short status) {
		super(status);
	}

	/**
	 * Always throws, so callers never return normally from it.
	 */
	public static void fail(short status) throws ProtocolException {
		throw new ProtocolException(status);
	}
}
