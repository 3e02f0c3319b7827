package com.brivono.fs.trframework;

/**
 * Encodes a 7 digit access code into the 4 bytes (big-endian number) of a start connection payload.
 */
final class AccessCodeCodec
{
    private AccessCodeCodec()
    {
    }

    static byte[] encode(Object accessCode)
    {
        byte[] result = new byte[4];
        long value = 0;
        if (accessCode != null)
        {
            value = ArgumentValidator.parseLongOr(accessCode.toString(), 0L);
        }
        ByteUtil.writeInt(1, result, 0, (int) value);
        return result;
    }
}
