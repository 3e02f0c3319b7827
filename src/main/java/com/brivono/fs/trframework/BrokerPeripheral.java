package com.brivono.fs.trframework;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A broker (lock module) advertising the service 0000FEA7. Its advertisement carries service data for
 * that UUID (AD type 0x16: UUID 0xFEA7 little-endian, then the broker data):
 * <pre>
 *  byte 0      flags: 0x01 full beacon (system code present), 0x02 new broker, 0x04 ECC, 0x08 reduced
 *              instruction set, 0x10 fully encrypted, 0x20 partially encrypted, 0x40 RTC reset required
 *  byte 1      status: 0x01 door open, 0x02 door unlocked, 0x04 privacy deadbolt, 0x08/0x10/0x20 modes 6/7/8
 *  bytes 2-5   module serial number (big-endian)
 *  bytes 6-7   product code (big-endian)
 *  byte 8      configuration
 *  bytes 9-12  system code (big-endian), full beacons only
 *  then        vendor data elements (battery, event counter, event data), see VendorDataParser
 * </pre>
 */
class BrokerPeripheral extends UUPeripheral
{
    private static final int SERVICE_DATA = 0x16;
    private static final int SERVICE_UUID16 = 0xFEA7;
    private static final int MIN_LENGTH = 9;

    int flags;
    int status;
    long moduleSerial;
    int productCode;
    int configuration;
    Long systemCode;
    Integer batteryLevel;
    Integer rmsEventCounter;
    byte[] rmsEncryptedEventData;
    private boolean validAdvertisement;

    BrokerPeripheral()
    {
    }

    BrokerPeripheral(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        super(device, rssi, scanRecord);
        parseAdvertisement(scanRecord);
    }

    @Override
    void update(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        super.update(device, rssi, scanRecord);
        parseAdvertisement(scanRecord);
    }

    private void parseAdvertisement(byte[] record)
    {
        validAdvertisement = false;
        if (record == null)
        {
            return;
        }
        int index = 0;
        while (index + 1 < record.length)
        {
            int length = record[index] & 0xFF;
            if (length == 0 || index + length >= record.length)
            {
                break;
            }
            int type = record[index + 1] & 0xFF;
            if (type == SERVICE_DATA && length >= 3)
            {
                int uuid = (record[index + 2] & 0xFF) | ((record[index + 3] & 0xFF) << 8);
                if (uuid == SERVICE_UUID16)
                {
                    byte[] data = ByteUtil.slice(record, index + 4, length - 3);
                    if (data != null)
                    {
                        parseBrokerData(data);
                    }
                }
            }
            index += length + 1;
        }
    }

    private void parseBrokerData(byte[] data)
    {
        if (data.length < MIN_LENGTH)
        {
            return;
        }
        flags = ByteUtil.readUnsignedByte(data, 0);
        status = ByteUtil.readUnsignedByte(data, 1);
        moduleSerial = ByteUtil.readUInt32(1, data, 2);
        productCode = ByteUtil.readUnsignedShort(data, 6);
        configuration = ByteUtil.readUnsignedByte(data, 8);
        int offset = MIN_LENGTH;
        if (isFullBeacon())
        {
            if (data.length < offset + 4)
            {
                return;
            }
            systemCode = ByteUtil.readUInt32(1, data, offset);
            offset += 4;
        }
        for (Object element : (ArrayList) VendorDataParser.parseVendorData(data, offset))
        {
            if (element instanceof BatteryInfoCommand)
            {
                batteryLevel = ((BatteryInfoCommand) element).batteryStatus;
            }
            else if (element instanceof EventCounterVendorData)
            {
                rmsEventCounter = ((EventCounterVendorData) element).eventCounter;
            }
            else if (element instanceof EventDataVendorData)
            {
                rmsEncryptedEventData = ((EventDataVendorData) element).encryptedEventData;
            }
        }
        validAdvertisement = true;
    }

    boolean isValidAdvertisement()
    {
        return validAdvertisement;
    }

    String getIdentifier()
    {
        return getAddress();
    }

    long getModuleSerial()
    {
        return moduleSerial;
    }

    long getBrokerSerialNumber()
    {
        return moduleSerial;
    }

    boolean hasSystemCode()
    {
        return systemCode != null;
    }

    long getSystemCode()
    {
        return systemCode != null ? systemCode : 0L;
    }

    void setSystemCode(Long value)
    {
        systemCode = value;
    }

    String getFriendlyName()
    {
        String name = getName();
        return name != null ? name : String.valueOf(moduleSerial);
    }

    Integer getBatteryLevel()
    {
        return batteryLevel;
    }

    Integer getRmsEventCounter()
    {
        return rmsEventCounter;
    }

    byte[] getRmsEncryptedEventData()
    {
        return rmsEncryptedEventData;
    }

    private boolean hasFlag(int mask)
    {
        return ByteUtil.hasFlag(flags, mask);
    }

    boolean isFullBeacon()
    {
        return hasFlag(0x01);
    }

    boolean isNewBroker()
    {
        return hasFlag(0x02);
    }

    boolean isEccSupported()
    {
        return hasFlag(0x04);
    }

    boolean isReducedInstructionSetSupported()
    {
        return hasFlag(0x08);
    }

    boolean isFullyEncryptedSupported()
    {
        return hasFlag(0x10);
    }

    boolean isPartiallyEncryptedSupported()
    {
        return hasFlag(0x20);
    }

    boolean isRtcResetRequired()
    {
        return hasFlag(0x40);
    }

    boolean isDoorOpen()
    {
        return ByteUtil.hasFlag(status, 0x01);
    }

    boolean isDoorUnlocked()
    {
        return ByteUtil.hasFlag(status, 0x02);
    }

    boolean isPrivacyDeadboltSet()
    {
        return ByteUtil.hasFlag(status, 0x04);
    }

    boolean supportsMode6()
    {
        return ByteUtil.hasFlag(status, 0x08);
    }

    boolean supportsMode7()
    {
        return ByteUtil.hasFlag(status, 0x10);
    }

    boolean supportsMode8()
    {
        return ByteUtil.hasFlag(status, 0x20);
    }

    JSONObject toJsonObject()
    {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "address", getAddress());
        JsonUtil.put(json, "rssi", rssi);
        JsonUtil.put(json, "scanRecord", scanRecord);
        return json;
    }

    void fillFromJson(JSONObject json)
    {
        rssi = JsonUtil.getInt(json, "rssi", -127);
        scanRecord = JsonUtil.getBytes(json, "scanRecord");
        parseAdvertisement(scanRecord);
    }
}
