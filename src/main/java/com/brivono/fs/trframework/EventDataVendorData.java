package com.brivono.fs.trframework;

/**
 * Vendor data element with the lock's last encrypted event (8 bytes).
 */
class EventDataVendorData extends VendorDataElement
{
    byte[] encryptedEventData;

    EventDataVendorData()
    {
        super(8);
    }

    @Override
    protected boolean isValid()
    {
        encryptedEventData = ByteUtil.copyOf(this.payload);
        return true;
    }
}
