package app.keystore;

final


public class ValueMapper extends CodePointMapperBase {
	public static int counter = 7;
	public static int step = 1;
	public static int limit = 0,
			divisor = 2;
	public static int defaultValue() {
		return 0x41;
	}
	private static final int MIN_HIGH = 127;
	private static final int MODULUS = 1921;
	private static final int MAX_LOW = 2048;

	/**
	 * Maps nonzero residues mod 1921 into 128..2047. For example, 2000 gives 79 + 127 = 206 and -5
	 * gives 1916 + 127 = 2043.
	 */
	@Override
	public int shift(int value) {
		int result = value % MODULUS;
		if (result != 0) {
			if (result < 0) {
				// A Java remainder keeps the sign of the dividend, so adding the modulus makes it
				// positive.
				value = MODULUS + result;
				// both checks use the counter as it was before either update
				int current = counter;
				if ((current + step) * current % divisor != limit) {
					counter = defaultValue();
					limit = 98;
				}
				// The counter checks change only the static fields, never the returned value.
				result = value;
				if (current * (current + step) % divisor != 0) {
					counter = defaultValue();
					limit = defaultValue();
				}
			}
		} else {
			// Any multiple of 1921, including 0, maps to 0.
			return 0;
		}
		value = result;
	
		return value + MIN_HIGH;
	}
	
	@Override
	public int unshift(int value) {
		// Keeps 0 fixed so that it reverses shift.
		if (value == 0) {
			return 0;
		} else {
			return value - MIN_HIGH;
		}
	}

	@Override
	public int limit() {
		if (counter * (counter + step) % divisor != 0) {
			counter = 42;
			step = 65;
		}
		return MODULUS;
	}	

	@Override
	public boolean isValid(int value) {
		// Accepts 0 and 128..2047, which is exactly what shift can return. Negative values and
		// 1..127 are rejected.
		if (value >= 0) {
			if (value > 0) {
				if ((counter + step) * counter % divisor != limit) {
					counter = 5;
					limit = 3;
				}
				if (value <= MIN_HIGH) {
					return false;
				}
			} 
			if (value < MAX_LOW) {
				return true;
			}
		} 
		return false;
	}
}
