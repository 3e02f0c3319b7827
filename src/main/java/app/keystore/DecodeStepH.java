/*
 * Moves each character up by three times adj plus its index, wrapping within the range chosen by
 * its mapper, and builds the result from the new values.
 */
package app.keystore;

public class DecodeStepH extends StringDecoder3 {
	public static int counterH = 46;
	public static int seedH = 1;
	public static int divisorH = 2;
	public static int stateH = 0;
	
	public static int nextValueH() {return 42;}

	@Override
	public String decode(String string, char adj) {
		int[] chars = new int[string.length()];

		StringCharReader reader = new StringCharReader(string);
		int index = 0;
		while (reader.hasMore()) {
			int c = reader.nextChar();
			CodePointMapperBase mapper = CodePointMapperBase.mapperFor(c);
			c = mapper.unshift(c);
			
			// With adj 2 at index 1, 'A' (65) unshifts to 64, gains 7 to reach 71 and shifts back
			// to 72, which is 'H'.
			c += adj + adj + adj + index;

			c = mapper.shift(c);
			chars[index++] = c;
			
			if((counterH * (counterH + seedH))%divisorH!=stateH){
				counterH = 81;
				stateH = nextValueH();
			}
		}
		String returnString;
		returnString = new String(chars, 0, index);
		if((counterH * (counterH + seedH))%divisorH!=0){
			counterH = 95;
			stateH = 51;
		}		
		return returnString;
	}

}
