package app.keystore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.HexUtils;
import java.util.List;
import org.junit.Test;

/** APDU encoding of the SDK: BER-TLV data objects, BLE frames and their status words. */
public class ApduFramingTest {

    @Test
    public void tlvParserReadsShortLongAndTwoByteTags() {
        byte[] longValue = new byte[200];
        longValue[199] = 0x55;
        byte[] data = new byte[3 + 3 + 200 + 4];
        System.arraycopy(HexUtils.toBytes("850112"), 0, data, 0, 3);
        System.arraycopy(HexUtils.toBytes("8181C8"), 0, data, 3, 3);
        System.arraycopy(longValue, 0, data, 6, 200);
        System.arraycopy(HexUtils.toBytes("DF010100"), 0, data, 206, 4);

        TlvParser tlv = TlvParser.parse(data);

        assertArrayEquals(new byte[]{0x12}, tlv.getKeyBytes(TlvParser.AUTH_TEMPLATE_TAG));
        assertArrayEquals(longValue, tlv.getKeyBytes(TlvParser.KEY_TAG));
        assertArrayEquals(new byte[]{0x00}, tlv.getKeyBytes(new SeosTag(0xDF01)));
        assertFalse(tlv.containsTag(TlvParser.ALT_KEY_TAG));
    }

    @Test(expected = IllegalArgumentException.class)
    public void tlvParserRejectsValueRunningPastTheData() {
        TlvParser.parse(HexUtils.toBytes("8105AABB"));
    }

    @Test
    public void framesFollowTheMtuAndReassembleWithTheirStatusWord() {
        ChunkSplitter splitter = new ChunkSplitter();
        splitter.setMaxLength(23);  // ATT MTU 23: 20-byte frames, one header byte each
        byte[] response = new byte[45];
        response[43] = (byte) 0x90;
        List<ApduResponse> frames = splitter.split(response);

        assertEquals(3, frames.size());
        assertEquals(ApduResponse.MORE, frames.get(0).getHeader());
        assertEquals(ApduResponse.LAST, frames.get(2).getHeader());
        ApduCodec codec = new ApduCodec();
        for (ApduResponse frame : frames) {
            assertFalse(codec.isComplete());
            codec.accept(frame);
        }
        assertTrue(codec.isComplete());
        assertArrayEquals(response, codec.getRequest());
        assertEquals(0x9000, codec.statusWord());
        assertEquals(ApduResponse2.STATUS_1, ApduResponse2.fromSw(codec.statusWord()).getStatusCode());
        assertEquals(ApduResponse2.STATUS_2, ApduResponse2.fromSw(0x6A82).getStatusCode());
    }

    @Test
    public void endOfTransmissionCarriesTheReaderOutcome() {
        ChunkSplitter splitter = new ChunkSplitter();
        ChunkCursor cursor = new ChunkCursor();
        cursor.loadSegment(new ApduResponse2(ApduResponse2.STATUS_1, HexUtils.toBytes("0102")), splitter);
        cursor.loadSegment(new ApduResponse2(ApduResponse2.STATUS_3), splitter);

        ApduResponse success = cursor.next();
        assertTrue(success.isEot());
        assertTrue(success.isSuccess());
        ReaderFragmentReceiver received = new ReaderFragmentReceiver(success.getBytes());
        assertEquals(OpeningStatus.SUCCESS, received.status());
        assertArrayEquals(HexUtils.toBytes("0102"), received.detail());
        assertEquals(OpeningStatus.FAILED, new ReaderFragmentReceiver(cursor.next().getBytes()).status());
        assertTrue(cursor.isAtEnd());
    }
}
