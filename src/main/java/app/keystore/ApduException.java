package app.keystore;

/** Exception of the card's crypto objects (JavaCard CryptoException role), carrying a reason code. */
public class ApduException extends StatusException {

    public ApduException(short reason) {
        super(reason);
    }

    public static void throwApdu(short reason) throws ApduException {
        throw new ApduException(reason);
    }

    public static void throwError(short reason) throws ApduException {
        throw new ApduException(reason);
    }

    public static void throwException2(short reason) throws ApduException {
        throw new ApduException(reason);
    }

    public static void throwStatus(short reason) throws ApduException {
        throw new ApduException(reason);
    }

    public static void fail(short reason) throws ApduException {
        throw new ApduException(reason);
    }

    public static void raise(short reason) throws ApduException {
        throw new ApduException(reason);
    }
}
