/*
 * Routes each 16-bit character value to one of three shared range mappers, built once in the
 * static block. unshift turns a value into an offset within a range and shift wraps any offset
 * back into it. Decoders call mapperFor on an input character, then unshift, adjust and shift with
 * that same mapper.
 */
package app.keystore;

public abstract class CodePointMapperBase {

	public abstract int unshift(int c);

	public abstract int shift(int c);

	public abstract int limit();

	public abstract boolean isValid(int c);

	public static int operandB = 1;
	public static int divisorB = 2;
	public static int stateB = 0;
	public static int counterB = 31;
	public static final CodePointMapperBase valueMapper, surrogateMapper, plainStep;

	static {
		plainStep = new DecodeStepA();
		valueMapper = new ValueMapper();
		// With counterB 31 and operandB 1, 31*32 is 992, which is even, so this test is false and
		// only the three instances are built.
		if((counterB * (counterB + operandB))%divisorB!=stateB){
			if((counterB * (counterB + operandB))%divisorB!=0){
				counterB = nextState();
				stateB = nextState();
			}
			counterB = 60;
			stateB = 33;
		}
		surrogateMapper = new SurrogateMapper();
	}

	// Picks the mapper by range: 0x800 and above, 0x80 to 0x7FF, or below 0x80; zero uses the 0x80 range mapper.
	public static CodePointMapperBase mapperFor(int codePoint) {
		if(codePoint!=0){
			// For 16-bit input, any bit at 0x800 or above means the value is at least 0x800. For
			// example 0x4E2D goes here, 0x3A9 falls to the next test and 0x41 to plainStep.
			if((codePoint&0xf800)!=0){
				return surrogateMapper;
			}
			if((codePoint&0x0780)!=0){
				return valueMapper;
			}
			return plainStep;
		}
		if((counterB * (counterB + operandB))%modulusB()!=0){
			if((counterB * (counterB + operandB))%divisorB!=0){
				counterB = nextState();
				operandB = 88;
			}
			counterB = 25;
			operandB = 6;
		}
		return CodePointMapperBase.valueMapper;
	}
	public static int modulusB() {return 2;}
	public static int nextState() {return 79;}

	public static CodePointMapperBase forCodePoint(int codePoint) {
		return mapperFor(codePoint);
	}

	public static CodePointMapperBase fromCodePoint(int codePoint) {
		return mapperFor(codePoint);
	}

	public static CodePointMapperBase of(int codePoint) {
		return mapperFor(codePoint);
	}

	// The decoders name the two directions of the mapping in several ways.
	public int indexOf(int c) {
		return unshift(c);
	}

	public int toIndex(int c) {
		return unshift(c);
	}

	public int rawValue(int c) {
		return unshift(c);
	}

	public int unmapValue(int c) {
		return unshift(c);
	}

	public int fromSupplementary(int c) {
		return unshift(c);
	}

	public int toCodePoint(int index) {
		return shift(index);
	}

	public int mapValue(int index) {
		return shift(index);
	}

	public int codePointAt(int index) {
		return shift(index);
	}

	public int toSupplementary(int index) {
		return shift(index);
	}

}
