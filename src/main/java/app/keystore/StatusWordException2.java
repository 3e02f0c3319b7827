package app.keystore;

/**
 * Carries a short status code through StatusException, and throwStatus2 gives a one-call way to
 * raise it.
 */
public class StatusWordException2 extends StatusException
{
    public static final short STATUS_CODE_1 = 1;
    public static final short STATUS_CODE_2 = 2;
    public static final short STATUS_CODE_3 = 3;
    public static final short STATUS_CODE_4 = 4;
    public static final short STATUS_CODE_170 = 170;
    public static final short STATUS_CODE_171 = 171;
    public static final short STATUS_CODE_172 = 172;

    public StatusWordException2(short status)
    {
        super(status);
    }

    /**
     * Always throws and never returns normally.
     */
    public static void throwStatus2(short status) throws StatusWordException2
    {
        throw new StatusWordException2(status);
    }

}
