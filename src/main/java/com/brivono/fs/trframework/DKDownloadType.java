package com.brivono.fs.trframework;

/**
 * How a tracking record reached the phone: with the operation itself, or as an extra record read back from the lock.
 */
public enum DKDownloadType
{
    Tracking(0),
    Extra(1);

    private final int code;

    DKDownloadType(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    int getValue()
    {
        return code;
    }

    static DKDownloadType fromCode(long code)
    {
        for (DKDownloadType type : values())
        {
            if (type.code == code)
            {
                return type;
            }
        }
        return Extra;
    }
}
