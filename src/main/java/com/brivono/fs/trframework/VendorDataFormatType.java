package com.brivono.fs.trframework;

/**
 * Type byte of a vendor data element in a broker advertisement.
 */
enum VendorDataFormatType
{
    TRBrokerAdvertisementVendorDataFormatSupra(0x01),
    TRBrokerAdvertisementVendorDataFormatEventCounter(0x02),
    TRBrokerAdvertisementVendorDataFormatEventData(0x03);

    final int code;

    VendorDataFormatType(int code)
    {
        this.code = code;
    }

    static VendorDataFormatType fromCode(int code)
    {
        for (VendorDataFormatType type : values())
        {
            if (type.code == code)
            {
                return type;
            }
        }
        return null;
    }
}
