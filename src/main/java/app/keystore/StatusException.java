/*
 * Carries a 16-bit status code in an unchecked exception. The code is kept as two bytes in a
 * buffer from Memory, is written by the constructors or setStatus, and is read back by getStatus.
 */
package app.keystore;

public class StatusException
        extends RuntimeException
{
    /**
     * The two bytes of this buffer hold the whole status.
     */
    private byte[] buffer = Memory.allocate((short) 2, (byte) 1);

    public StatusException() {
        // The no-argument form carries status 0.
        this((short) 0);
    }

    public StatusException(short status) {
        ArrayOps.putShort(buffer, (short) 0, status);
    }

    public static void throwStatus(short status)
            throws StatusException
    {
        throw new StatusException(status);
    }

    /**
     * @return the status
     */
    public short getStatus()
    {
        return ArrayOps.getShort(buffer, (short) 0);
    }

    /**
     * @param status the status to set
     */
    public void setStatus(short status) {
        // The high byte goes to index 0 and the low byte to index 1, so 0x6A82 is stored as 0x6A,
        // 0x82.
        ArrayOps.fillBytes(buffer, (short) 0, (short) 1, (byte) (status >>> 8));
        ArrayOps.fillBytes(buffer, (short) 1, (short) 1, (byte) status);
    }
}
