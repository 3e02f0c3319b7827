package com.brivono.fs.trframework;

/**
 * Represents a block from a listen packet.
 */
final class LegacyBlock {

    /**
     * Fixed-size buffers filled in place when the id and sequence flags are set.
     */
    private final byte[] idBytes = new byte[2];
    private final byte[] sequenceBytes = new byte[4];

    //region Public Properties

    /**
     * The block byte type.
     */
    public int type;

    /**
     * Number of logs in the block.
     */
    public int count;

    /**
     * Block byte flags.
     */
    public int flagBits;

    /**
     * The start time in milliseconds.
     */
    public long startTime;

    /**
     * The end time in milliseconds.
     */
    public long endTime;

    public int startTimeOffset;
    /**
     * The UTC offset of the block's times, in 15 minute steps.
     */
    public int utcOffset;

    public int endTimeOffset;

    /**
     * The number of bytes used for padding.
     */
    public int padding;

    /**
     * Logic code identifying the block
     */
    public char code;

    /**
     * The payload data.
     */
    public byte[] payload;

    /**
     * A sequence number.
     */
    public int sequence;

    /**
     * Text block data.
     */
    public String text;

    /**
     * The raw block data.
     */
    public byte[] rawData;

    //endregion

    //region Flags

    /**
     * true if the block contains a start time value.
     */
    public boolean hasStartTime;

    /**
     * true if the block contains an id.
     */
    public boolean hasId;

    /**
     * true if the block contains a sequence number.
     */
    public boolean hasSequence;

    /**
     * true if the block contains a code.
     */
    public boolean hasCode;

    //endregion

    //region Overrides

    /**
     * Parses the block data from the given data array.
     *
     * @param parentData The parent data from which to parse the block data.
     */
    protected void parse(byte[] parentData) {

        long epochDate = DateFormatter.toLocalMillis(2000, 1, 1, 0, 0, 0);
        // Block fields start at byte 8 of the parent data.
        int index = 8;

        // Every step checks the bytes it needs first; a short buffer stops parsing and leaves the
        // remaining fields at their defaults.
        if (!hasBytes(parentData, index, 3)) {
            return;
        }

        type = ByteUtil.readUnsignedByte(parentData, index);
        count = ByteUtil.readUnsignedByte(parentData, index + 1);
        flagBits = ByteUtil.readUnsignedByte(parentData, index + 2);
        index += 3;
        // Padding is 0 to 7 bytes. Flag bits 8, 16, 32 and 64 below mark the optional fields.
        padding = flagBits & 0x07; // bottom three bits

        if (padding > 0) {
            if (!hasBytes(parentData, index, padding)) {
                return;
            }
            payload = new byte[padding];
            index += ByteUtil.copyBytes(parentData, index, payload, 0, padding);
        }

        hasStartTime = ByteUtil.hasFlag(flagBits, 8);

        if (hasStartTime) {
            if (!hasBytes(parentData, index, 3)) {
                return;
            }
            startTimeOffset = ByteUtil.readInt(1, parentData, index);
            index += 3;
            // offsets count 15 minute steps from the epoch date
            startTime = epochDate + (startTimeOffset * 900000L);
        }

        if (!hasBytes(parentData, index, 3)) {
            return;
        }

        endTimeOffset = ByteUtil.readInt(1, parentData, index);
        index += 3;
        endTime = epochDate + (endTimeOffset * 900000L);

        hasId = ByteUtil.hasFlag(flagBits, 16);

        if (hasId) {
            if (!hasBytes(parentData, index, idBytes.length)) {
                return;
            }
            index += ByteUtil.copyBytes(parentData, index, idBytes, 0, idBytes.length);
        }

        hasSequence = ByteUtil.hasFlag(flagBits, 32);

        if (hasSequence) {
            // Four sequence bytes plus one more byte read into sequence, so 5 bytes are needed.
            if (!hasBytes(parentData, index, sequenceBytes.length + 1)) {
                return;
            }
            index += ByteUtil.copyBytes(parentData, index, sequenceBytes, 0, sequenceBytes.length);
            sequence = ByteUtil.readUnsignedByte(parentData, index);
            index++; // move pointer by one.
        }

        hasCode = ByteUtil.hasFlag(flagBits, 64);

        if (hasCode) {
            if (!hasBytes(parentData, index, 1)) {
                return;
            }
            code = (char) ByteUtil.readUnsignedByte(parentData, index);

            switch (code) {
                case 'A':
                    if (hasBytes(parentData, index, 18)) {
                        text = ByteUtil.readString(parentData, index, 18);
                    }
                    break;
                case 'D':
                    // everything up to the four trailing bytes
                    int copyCount = parentData.length - index - 4;
                    // Too little data leaves rawData null.
                    if (copyCount < 0) {
                        break;
                    }
                    rawData = new byte[copyCount];
                    ByteUtil.copyBytes(parentData, index, rawData, 0, copyCount);
                    break;
            }
        }
    }

    private static boolean hasBytes(byte[] data, int index, int length) {
        // Written as index <= length - length instead of index + length so that large values
        // cannot overflow the sum.
        return data != null && index >= 0 && length >= 0 && index <= data.length - length;
    }

    //endregion
}
