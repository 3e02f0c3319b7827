/*
 * Adds to each character's in-range offset its index times multiplier, XORed with adj3, then wraps
 * the value back into the character's range.
 */
package app.keystore;

public class DecodeStepM extends StringDecoder4 {
	public static int seedM = 1;
	public static int counterM = 51;
	public static int stateM = 0;
	public static int divisorM = 2;

	public static int nextValueM() {return 51;}

	@Override
	public String decodeWithStepB(String string, char adj3, char multiplier) {
		int m = string.length();
		if((counterM * (counterM + seedM))%divisorM!=stateM){
			counterM = nextValueM();
			stateM = nextValueM();
		}
		int[] chars = new int[m];
		
		StringCharReader reader = new StringCharReader(string);
		int index = 0;
		while (reader.hasMore()) {
			int c = reader.nextChar();
			CodePointMapperBase mapper = CodePointMapperBase.mapperFor(c);
			c = mapper.unshift(c);

			// Multiplication binds tighter than ^. Index 2, multiplier 3 and adj3 5 give 6^5 = 3,
			// so 'a' (97) becomes offset 99 and then 'd'.
			c += (index * multiplier) ^ adj3;

			if((counterM * (counterM + seedM))%divisorM!=0){
				counterM = 98;
				stateM = 56;
			}
			c = mapper.shift(c);
			chars[index++] = c;
		}
		return new String(chars, 0, index);	}
	
}
