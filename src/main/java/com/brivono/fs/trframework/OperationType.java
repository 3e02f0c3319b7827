package com.brivono.fs.trframework;

/**
 * The operation a session performs on a broker.
 */
enum OperationType
{
    None(-1),
    ObtainKey(0),
    SecondaryOpen(1),
    ReadBrokerConfig(2),
    WriteBrokerConfig(3),
    ProgramBroker(4),
    RemoteRtcUpdate(5),
    StartHostSession(6),
    EndHostSession(7),
    HostCommand(8),
    FlashFirmware(9),
    ReadOneVersion(10),
    ReadAllVersions(11),
    RemoteProgram(12),
    WriteRtc(13),
    VerifyAuthPermission(14),
    ReadAuditLog(15);

    final long value;

    OperationType(long value)
    {
        this.value = value;
    }

    static OperationType fromValue(int value)
    {
        for (OperationType type : values())
        {
            if (type.value == value)
            {
                return type;
            }
        }
        return null;
    }
}
