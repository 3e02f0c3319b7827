/*
 * Wraps a byte array as a DataHolder and returns the same reference it was given.
 */
package app.keystore;

public class ByteArrayHolder implements DataHolder {
	 
	 private byte[] data;
	 
	public ByteArrayHolder(byte[] data){
		this.data = data;
	}
	
	@Override
	public byte[] getData() {
		return data;
	}
	
}
