package com.brivono.fs.trframework;

/**
 * Vendor data element with the lock's event counter.
 */
class EventCounterVendorData extends VendorDataElement
{
    int eventCounter;

    EventCounterVendorData()
    {
        super(2);
    }

    @Override
    protected boolean isValid()
    {
        eventCounter = ByteUtil.readUnsignedShort(this.payload, 0);
        return true;
    }
}
