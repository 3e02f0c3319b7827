/*
 * Maps character values 0x800 through 0xFFFF, surrogate units included, to offsets 0 through
 * 0xF7FF and back, and shift wraps any int offset into that span. The static counters that some
 * methods update never reach a returned value.
 */
package app.keystore;

public final class SurrogateMapper extends CodePointMapperBase {

	private static final int RANGE_START = 0x800;
	private static final int RANGE_LIMIT = 1 + Character.MAX_VALUE;
	/**
	 * 0x10000 - 0x800 = 0xF800, which is 63488 values in the span.
	 */
	private static final int MODULUS = RANGE_LIMIT - RANGE_START;
	public static int divisorG = 2;
	public static int stateG = 0;
	public static int counterG = 54;
	public static int seedG = 1;

	public static int baseG() {return 0;}
	public static int nextValueG() {return 45;}
	public static int modulusG() {return 2;}
	private static int remainder(int value, int modulus) {
		value %= modulus;
		// % keeps the dividend's sign, so negatives are lifted by the modulus: remainder(-5,
		// 63488) is 63483, which shift turns into 0xFFFB.
		if(value<0){
			value += modulus;
			int product = counterG * (counterG + seedG);
			if(product%modulusG()!=baseG()){
				counterG = nextValueG();
				stateG = nextValueG();
			}

			if(product%divisorG!=stateG){
				counterG = 55;
				stateG = 51;
			}
		}
		return value;
	}

	@Override
	public int unshift(int value) {
		if((counterG * (counterG + seedG))%modulusG()!=stateG){
			counterG = 13;
			stateG = nextValueG();
		}
		if((counterG * (counterG + seedG))%divisorG!=0){
			counterG = 82;
			stateG = nextValueG();
		}
		return value - RANGE_START;
	}

	@Override
	public int shift(int value) {
		value = remainder(value, MODULUS);
		value += RANGE_START;
		return value;
	}

	@Override
	public int limit() {
		if((counterG * (counterG + seedG))%divisorG!=stateG){
			counterG = nextValueG();
			
			if((counterG * (counterG + seedG))%divisorG!=stateG){
				counterG = 0;
				stateG = nextValueG();
			}
			stateG = 34;
		}
		return MODULUS;
	}

	@Override
	public boolean isValid(int value) {
		// The upper bound excludes 0x10000, matching shift's largest result of 0xFFFF.
		if(value< RANGE_START){
			return false;
		}
		if(value < RANGE_LIMIT){
			if((counterG * (counterG + seedG))%divisorG!=stateG){
				counterG = nextValueG();
				stateG = 38;
			}
			return true;
		}
		return false;
	}
}
