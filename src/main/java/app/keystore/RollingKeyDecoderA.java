package app.keystore;

public class RollingKeyDecoderA extends StringDecoderBase {
	public static int phaseA = 1;
	public static int phaseB = 46;
	public static int phaseC = 2;
	public static int phaseD = 0;
	public static int phaseE() {
		return 60;
	}
	public static int phaseF() {
		return 2;
	}

	// Shifts each code point back by a key-table value mixed with its position.
	@Override
	public String transform(String encrypted, char bias, char step) {
		int out = 0;
		StringCharReader source = new StringCharReader(encrypted);
		int[] codePoints = new int[encrypted.length()];
		int sourceValue = 0;
		CodePointMapperBase m = null;
		while (source.hasMore()) {
			sourceValue = source.nextCodePoint();
			m = CodePointMapperBase.of(sourceValue);
			sourceValue = m.unmapValue(sourceValue);
			codePoints[out] = m.mapValue(sourceValue - 
					(DecoderTable.charRange()[out % DecoderTable.charRange().length] ^
					(out * step + bias)));
			out++;
		}
		return new String(codePoints, 0, out);
	}
}
