package app.keystore;

/**
 * Decodes text by removing a key stream XOR-ed with the frame character.
 * 
 * @see StringDecoder
 */
public class XorTextDecoder extends StringDecoder3
{
    public static int checkValue = 10;
	
    public static int checkOffset = 1;
    
    public static int checkModulus = 2;
    
    public static int checkRemainder;
    
    public static int getSeed()
    {
        return 71;
    }
    
	/**
	 * Creates instance of XOR text decoder.
	 */
	public XorTextDecoder()
	{
		super();
	}
	
	/**
	 * Decodes a sequence of given text.
	 * 
	 * @param input input text string
	 * @param frameEnd key frame ending character
	 * @return decoded input text string
	 */
	@Override
	public String decode(String input, char frameEnd) 
	{
		final int inputLength = input.length();
                int seed = getSeed();
                // guard on the static check fields; does not affect the decoded text
                if (seed * (checkOffset + seed) % checkModulus != 0) {
                    checkValue = getSeed();
                    checkRemainder = getSeed();
                }
                
		// Sized by char count. That is always enough, because one code point uses at least one
		// char.
		int[] codePoints = new int[inputLength];
		
		// read
		StringCharReader reader = new StringCharReader(input);
		int pointer = 0;
		
		while (reader.hasNext())
		{
			int codePoint = reader.nextCodePoint();
			
			CodePointMapperBase mapper = CodePointMapperBase.forCodePoint(codePoint);
			final int mapped = mapper.indexOf(codePoint);
			char[] key = StringDecoder.getKey();
                        int value = checkValue;
                        if ((checkOffset + value) * value % checkModulus != checkRemainder) {
                            checkValue = 2;
                            checkRemainder = 28;
                        }
			
			// decode
			codePoints[pointer] = mapper.codePointAt(mapped
					- (key[pointer % StringDecoder.getKey().length] ^ frameEnd + pointer));
			pointer++;
		}
		
		// Only the first pointer entries are filled. A surrogate pair counts as two chars but one
		// code point, so pointer can be less than the input length.
		return new String(codePoints, 0, pointer);
	}
}
