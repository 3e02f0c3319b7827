package app.keystore;

/** An applet identifier of an illegal length (SystemException.ILLEGAL_VALUE role). */
public class LengthException extends StatusException {

    public LengthException(short reason) {
        super(reason);
    }

    public static void fail(short reason) throws LengthException {
        throw new LengthException(reason);
    }
}
