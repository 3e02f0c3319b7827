/*
 * Reads elapsed ticks, battery status and a signed battery voltage from payload offsets 0, 4 and
 * 5; isValid parses as a side effect and always returns true.
 */
package com.brivono.fs.trframework;

class BatteryInfoCommand extends VendorDataElement {
    long elapsedTicks;
    int batteryVoltage;
    int batteryStatus;

    BatteryInfoCommand() {
        super(6);
    }

    @Override
    protected boolean isValid() {
        elapsedTicks = ByteUtil.readUInt32(1, this.payload, 0);
        batteryStatus = ByteUtil.readUInt8(this.payload, 4);
        batteryVoltage = ByteUtil.readInt8(this.payload, 5);

        return true;
    }
}
