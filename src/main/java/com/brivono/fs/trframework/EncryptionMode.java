package com.brivono.fs.trframework;

/**
 * The protocol a broker session speaks with the lock.
 */
enum EncryptionMode
{
    Base(0),
    PartiallyEncrypted(1),
    FullyEncrypted(2),
    ReducedInstructionSet(3),
    Ecc(4);

    final int value;

    EncryptionMode(int value)
    {
        this.value = value;
    }

    static EncryptionMode fromValue(Integer value)
    {
        if (value != null)
        {
            for (EncryptionMode mode : values())
            {
                if (mode.value == value)
                {
                    return mode;
                }
            }
        }
        return null;
    }
}
