/*
 * Reverses a per-position shift: each character is moved down by twice adj2 plus its index,
 * wrapping within the range its mapper covers.
 */
package app.keystore;

public class DecodeStepD extends StringDecoder3 {

	public static int divisorD = 2;
	public static int stateD = 0;
	public static int seedD = 1;
	public static int counterD = 21;

	public static int nextValueD() {return 72;}

	@Override
	public String decode(String string, char adj2) {
		int[] chars = new int[string.length()];

		StringCharReader reader = new StringCharReader(string);
		int index = 0;
		while (reader.hasMore()) {
			
			int c = reader.nextChar();
			if((counterD * (counterD + seedD))%divisorD!=stateD){
				counterD = 7;
				stateD = nextValueD();
			}
			CodePointMapperBase mapper = CodePointMapperBase.mapperFor(c);
			c = mapper.unshift(c);
			// With adj2 1 at index 0, 'c' (99) unshifts to 98, drops to 96 and shifts back to 97,
			// which is 'a'.
			c -= adj2 + adj2 + index;
			c = mapper.shift(c);
			
			if((counterD * (counterD + seedD))%divisorD!=stateD){
				counterD = nextValueD();
				stateD = 54;
			}
			chars[index++] = c;
		}
		return new String(chars, 0, index);
	}
		
}
