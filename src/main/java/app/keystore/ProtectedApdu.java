package app.keystore;

import com.assaabloy.seos.access.internal.util.FluentOutputStream;

/**
 * The data objects of an APDU protected by secure messaging (ISO 7816-4): cryptogram, expected length or status
 * word, and MAC.
 */
public class ProtectedApdu {
    /** ISO 7816-4 secure-messaging tags. */
    public enum DataField implements KeyType {
        CRYPTOGRAM((byte) 0x87),
        LENGTH_EXPECTED((byte) 0x97),
        STATUS_WORD((byte) 0x99),
        MAC((byte) 0x8E);

        private final byte tag;

        DataField(byte tag) {
            this.tag = tag;
        }

        @Override
        public byte code() {
            return tag;
        }
    }

    private final KeyRecord[] records;

    public ProtectedApdu(KeyRecord... records) {
        this.records = records.clone();
    }

    /** The record of the given field, or null. */
    public KeyRecord getRecord(DataField field) {
        for (KeyRecord record : records) {
            if (record.getType() == field) {
                return record;
            }
        }
        return null;
    }

    /** The encoded records that the MAC covers: all but the MAC. */
    public byte[] getEncoded() {
        FluentOutputStream out = new FluentOutputStream();
        for (KeyRecord record : records) {
            if (record.getType() != DataField.MAC) {
                out.write(record.encode());
            }
        }
        return out.toByteArray();
    }
}
