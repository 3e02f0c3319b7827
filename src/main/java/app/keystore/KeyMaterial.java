/*
 * Holds a 5 to 16 byte value copied from a caller's array and offers copy and comparison
 * operations on it. Offsets and lengths are given as short and byte values, and the byte-level
 * work is done by ArrayOps.
 */
package app.keystore;

public class KeyMaterial {

	public byte[] bytes;

	public KeyMaterial(byte[] seed, short seedOff, byte len) throws LengthException,
		NullPointerException, ArrayIndexOutOfBoundsException, SecurityException {
		// Because len is a byte, values such as 4 or 17 are rejected through LengthException.fail
		// with reason 1 before anything is allocated.
		if (len < 5 || len > 16) {
			LengthException.fail((short) 1);
		}
		this.bytes = new byte[len];
		ArrayOps.copyRange(seed, seedOff, this.bytes, (short) 0, (short) len);
	}

  @Override
  public final boolean equals(Object material) throws SecurityException {
		boolean eq = false;
		if (material == null) {
			return eq;
		} else if (material instanceof KeyMaterial) {
    	KeyMaterial mat = (KeyMaterial) material;
			// Equality needs the same length first, because compareBytes is only asked to compare
			// this.bytes.length bytes.
			if (mat.bytes.length == this.bytes.length) {
				if (ArrayOps.compareBytes(mat.bytes, (short) 0, 
						this.bytes, (short) 0, (short) this.bytes.length) == 0) {
          eq = true;
        }
      }
    }
    return eq;
  }

	public final byte 
		copyInto(byte[] material, short off) throws NullPointerException,
			ArrayIndexOutOfBoundsException, SecurityException {
    ArrayOps.copyRange(this.bytes, (short) 0, 
			material, off, (short) this.bytes.length);
    // The returned count fits in a byte, since the stored length is at most 16.
    return (byte) this.bytes.length;
  }

  public final boolean 
		sameHead(KeyMaterial material) throws SecurityException {
		boolean isSame = false;
    if (material == null) {
      return isSame;
    } else if (ArrayOps.compareBytes(this.bytes, (short) 0, material.bytes, (short) 0, 
				(short) 5) == 0) {
			isSame = true;
    }
		return isSame;
  }

	public final boolean
		prefixMatches(byte[] material, short off, byte len) throws ArrayIndexOutOfBoundsException,
			SecurityException {
		boolean prefixMatches = false;
		// A requested prefix longer than the stored value can never match.
		if (len > this.bytes.length) {
			return prefixMatches;
		} else if (ArrayOps.compareBytes(material, off,	this.bytes, (short) 0, 
				(short) len) == 0) {
			prefixMatches = true;
		}
		return prefixMatches;
	}
	
	public final boolean
		fullMatch(byte[] material, short off, byte len) throws ArrayIndexOutOfBoundsException, 
			SecurityException {
		boolean fullMatch = false;
		// Unlike prefixMatches, this requires len to equal the stored length exactly.
		if (len != this.bytes.length) {
			return fullMatch;
		} else if (ArrayOps.compareBytes(material, off, this.bytes, (short) 0,
				(short) len) == 0) {
			fullMatch = true;
		}
		return fullMatch;
	}

	public final byte 
		copyPart(short sourceOff, byte[] target, short targetOff, byte len) 
			throws NullPointerException, ArrayIndexOutOfBoundsException, SecurityException {
		short count = (short) len; 
		// A len of 0 means copy everything from sourceOff to the end; for example, 16 stored bytes
		// with sourceOff 4 copy 12 bytes and return 12.
		if(len == 0) {
			count = (short) (this.bytes.length - sourceOff);
		} 
		ArrayOps.copyRange(this.bytes, sourceOff, target, targetOff, count);
		return (byte) count;
	}
}
