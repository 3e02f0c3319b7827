package app.keystore;

/** Key table of the table-driven decoders. */
public final class DecoderTable {
    private DecoderTable() {
    }

    public static char[] charRange() {
        return StringDecoder2.getCharTable();
    }
}
