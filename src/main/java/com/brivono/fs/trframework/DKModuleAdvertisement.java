package com.brivono.fs.trframework;

/**
 * The last advertisement seen from a device module.
 */
public class DKModuleAdvertisement
{
    private final long moduleSerial;
    private final long systemCode;
    private final Integer rssi;

    DKModuleAdvertisement(BrokerPeripheral peripheral)
    {
        this.moduleSerial = peripheral.getModuleSerial();
        this.systemCode = peripheral.getSystemCode();
        this.rssi = peripheral.getRssi();
    }
}
