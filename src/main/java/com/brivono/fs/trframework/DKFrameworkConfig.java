package com.brivono.fs.trframework;

/**
 * Defaults of a broker session.
 */
final class DKFrameworkConfig
{
    private DKFrameworkConfig()
    {
    }

    static Double getDefaultBleBusyTimeout()
    {
        return 10.0;
    }

    static EncryptionMode getDefaultConnectionMode()
    {
        return EncryptionMode.Ecc;
    }

    static Integer getDefaultMtuSize()
    {
        return 185;
    }

    static Integer getInitialSequence()
    {
        return 0;
    }
}
