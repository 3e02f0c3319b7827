/*
 * Maps character values 1 to 127 to offsets 0 to 126 and back, so shift(unshift(c)) returns c for
 * every c in that range. The static counter updates in each method never feed into a returned
 * value.
 */
package app.keystore;

public final class DecodeStepA extends CodePointMapperBase {
	public static int divisorA = 2;
	public static int stateA = 0;
	public static int seedA = 1;
	public static int counterA = 60;

	private static final int MIN_VALUE = 1;
	private static final int LIMIT = 128;
	private static final int RANGE = LIMIT - MIN_VALUE;

	public static int modulusA() {return 2;}
	public static int nextValue() {return 70;}

	@Override
	public int unshift(int value) {
		value -= MIN_VALUE;
		int check = (counterA * (counterA + seedA))%modulusA();
		int previousState = stateA;
		if((counterA * (counterA + seedA))%divisorA!=0){
			counterA = nextValue();
			stateA = 17;
		}
		if(check!=previousState){
			counterA = nextValue();
			stateA = 38;
		}
		return value;
	}

	@Override
	public int shift(int value) {
		// Java's % keeps the dividend's sign, so negatives are lifted by RANGE: -3 becomes 124,
		// then 125 after adding MIN_VALUE, so results always lie in 1 to 127.
		value %= RANGE;
		if(value<0){
			value += RANGE;
			if((counterA * (counterA + seedA))%divisorA!=0){
				counterA = 9;
				stateA = 74;
				if((counterA * (counterA + seedA))%divisorA!=0){
					counterA = 80;
					stateA = 15;
				}
			}
		}
		value += MIN_VALUE;
		return value;
	}

	@Override
	public int limit() {
		if((counterA * (counterA + seedA))%modulusA()!=stateA){
			int next = nextValue();
			if((next * (next + seedA))%divisorA!=0){
				counterA = nextValue();
				stateA = nextValue();
			}
			counterA = 71;
			stateA = 8;
		}
		// Counts the 127 values this mapper covers; zero is left out because mapperFor sends it to
		// valueMapper.
		return RANGE;
	}

	@Override
	public boolean isValid(int value) {if ((counterA * (counterA + seedA))%divisorA!=stateA){
		if ((counterA * (counterA + seedA))%divisorA!=stateA){
			counterA = 80;
			stateA = nextValue();
		}
		counterA = nextValue();
		stateA = nextValue();
	} return value >= MIN_VALUE && value < LIMIT;
	}

}
