/*
 * Recognizes applet-selection identifiers and builds the FCI reply sent back for a selection: tag
 * 0x6F, a length, tag 0x84, the name length, the name bytes, then the no-error status word.
 */
package app.keystore;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class ApduResponses {

    private static final int fciTag = 0x6F;
    private static final int dfNameTag = 0x84;
    /**
     * Prefix bytes that mark an identifier as an applet selection even when it is not exactly the
     * Seos applet AID.
     */
    private static final byte[] appletPrefix = HexUtils.toBytes(StringDecoder.decode("", (char) (CharKeyOne.value() ^ 0xb61971ad), (char) (CharKeyProvider.value() ^ 0xe2ad92b3), (char) (CharKeyOne.value() ^ 0xb6197163)));

    private ApduResponses() {
    }

    public static boolean isAppletSelection(byte[] bArr) {
        return Arrays.equals(SeosConstants.getSeosAppletAid(), bArr) || startsWithPrefix(bArr);
    }

    public static ApduResult wrapResponse(byte[] bArr) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write(fciTag);
        // The outer length covers the 0x84 tag, its length byte and the name. For a 3-byte name
        // the reply is 6F 05 84 03 followed by the name and two status bytes, nine bytes in all.
        byteArrayOutputStream.write(bArr.length + 2);
        byteArrayOutputStream.write(dfNameTag);
        byteArrayOutputStream.write(bArr.length);
        byteArrayOutputStream.write(bArr, 0, bArr.length);
        byteArrayOutputStream.write(StatusWord.NO_ERROR.toBytes(), 0, 2);
        return new ApduResult(byteArrayOutputStream.toByteArray());
    }

    public static boolean startsWithPrefix(byte[] bArr) {
        // The input must be strictly longer than the prefix, so an array equal to the prefix alone
        // returns false.
        return bArr.length > appletPrefix.length && Arrays.equals(appletPrefix, Arrays.copyOf(bArr, appletPrefix.length));
    }
}
