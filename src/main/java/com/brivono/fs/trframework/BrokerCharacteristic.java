/*
 * Enumerates broker characteristics, each pairing a numeric identifier held as a long, so values
 * like 0xFFFF005E stay positive, with a length, both exposed read-only.
 */
package com.brivono.fs.trframework;

enum BrokerCharacteristic
{
    IBeaconProperties(0xFFFF005EL,17),
    LockCalibration(0xFFFF003AL,7),
    Upi(0x000000CC,4),
    TestStamp(0x0000009CL,9),
    BluetoothMac(0x00001300,6),
    IBeaconMac(0x00001306,6),
    ModuleInfo(0x00000010L,22),
    ModuleInfoWithoutModuleCode(0x00000014L,18),
    AdvancedBeaconInfo(0x00001330,11);

    private long uuid;
    private int length;

    BrokerCharacteristic(long uuid, int length)
    {
        this.uuid = uuid;
        this.length = length;
    }

    public long getUuid()
    {
        return uuid;
    }

    public int getLength()
    {
        return length;
    }
}
