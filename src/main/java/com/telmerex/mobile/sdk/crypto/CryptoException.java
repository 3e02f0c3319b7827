package com.telmerex.mobile.sdk.crypto;

/**
 * Any problem / exception encountered by the crypto layer.
 */
public final class CryptoException extends Exception
{
    /**
     * Checked exception, so callers must catch or declare it. The class is final.
     */
    public CryptoException(String s)
    {
        super(s);
    }

    public CryptoException(String s, Throwable throwable)
    {
        super(s, throwable);
    }

    public CryptoException(Throwable throwable)
    {
        super(throwable);
    }
}
