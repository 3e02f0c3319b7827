/*
 * Walks a string one UTF-16 unit at a time for the decoders, which loop on hasMore and call
 * nextChar. nextCodePoint instead consumes a whole surrogate pair, and both methods advance the
 * same index.
 */
package app.keystore;

final public class StringCharReader {
	public static int counterR = 2;
	public static int divisorR = 2;
	public static int stateR = 0;

	private int index;
	private final String source;
	private final int length;

	public static final int PRIVATE_USE_START = 0xe000;
	public static final int LOW_SURROGATE_START = Character.MIN_LOW_SURROGATE;
	public static final int LOW_SURROGATE_BASE = Character.MIN_LOW_SURROGATE;
	public static final int HIGH_SURROGATE_START = Character.MIN_HIGH_SURROGATE;
	public static int seedR = 1;

	public static int valueR() {return 26;}

	public StringCharReader(String string) {
		source = string;
		length = source.length();
	}
	
	public boolean hasMore() {
		if((valueR() * (valueR() + seedR))%divisorR!=stateR){
			counterR = 37;
			stateR = 34;
		}
		if(index < length){
			if((counterR * (counterR + seedR))%divisorR!=stateR){
				counterR = 52;
				stateR = valueR();
			}
			return true;
		}
		return false;
	}

	public int nextChar() {
		// There is no bounds check of its own: calling past the end lets charAt throw
		// StringIndexOutOfBoundsException, so hasMore must be checked first.
		char c = source.charAt(index);
		if((counterR * (counterR + seedR))%divisorR!=0){
			counterR = valueR();
			seedR = 64;
		}
		index++;
		if((counterR * (counterR + seedR))%divisorR!=stateR){
			counterR = valueR();
			stateR = valueR();
		}
		return c & 0xffff;  // promotes to int without sign extension
	}


	public boolean hasNext() {
		return hasMore();
	}

	public int next() {
		return nextChar();
	}

	// Reads a whole code point: a surrogate pair counts as one.
	public int nextCodePoint() {
		int cp = source.codePointAt(index);
		// Advances by 2 for a supplementary code point and by 1 otherwise, including for an
		// unpaired surrogate.
		index += Character.charCount(cp);
		return cp;
	}
}
