/*
 * Base class for channels that report a status byte, transceive from one buffer into another, and
 * send or write byte slices. The static create method picks ChannelA for security value 1 and
 * ChannelB for value 2.
 */
package app.keystore;

public abstract class SecureChannel2 {
    public static final byte DEFAULT_CODE = 1;
    public static final byte SUCCESS_CODE = 2;

    public abstract byte getStatus();

    public abstract short transceive(byte[] input, short inOffset, short inLength, byte[] output, short outOffset);

    public static final SecureChannel2 create(byte security, boolean useSeOs) throws ApduException {
        SecureChannel2 protocol;
        // A true useSeOs is refused with status 3 before the security value is looked at.
        if (useSeOs) {
            ApduException.throwStatus((short) 3);
        }
        switch (security) {
            case 1:
                protocol = new ChannelA();
                break;
            case 2:
                protocol = new ChannelB();
                break;
            default:
                ApduException.throwStatus((short) 3);
                // The null keeps protocol definitely assigned on this path after the status call.
                protocol = null;
                break;
        }
        return protocol;
    }

    public abstract void send(byte[] buffer, short offset, short length) throws ApduException;

    public abstract void write(byte[] buffer, short offset, short length);
}
