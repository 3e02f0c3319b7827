package com.brivono.fs.trframework;

/**
 * First byte of a broker command frame.
 */
enum BrokerCommandId
{
    StartConnection(0x01),
    ObtainKeyExecute(0x02),
    ReadMemory(0x03),
    ReadMemoryError(0x83);

    final int value;

    BrokerCommandId(int value)
    {
        this.value = value;
    }
}
