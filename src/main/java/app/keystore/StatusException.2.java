package app.keystore;

public class StatusException extends ApduBaseException {
    public StatusException() {
        this((short) 0);
    }

    public StatusException(short sw) {
        super(sw);
    }

    public static void throwStatus(short sw) throws StatusException {
        throw new StatusException(sw);
    }

}
