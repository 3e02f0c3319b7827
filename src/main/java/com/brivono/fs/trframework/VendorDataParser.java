package com.brivono.fs.trframework;

import java.util.ArrayList;

//Parses the vendor data from a TR peripheral
abstract class VendorDataParser
{
    //------------------------------
    //Methods/Functions - Static
    //------------------------------
    static ArrayList parseVendorData(byte[] data, int offset)
    {
        //Returns an array of vendor data elements using the specified data parsed from a peripheral
        //Params:
        //  data: A byte array containing the vendor data
        //  offset: The zero based offset to begin parsing data from
        ArrayList elements = new ArrayList();
        // Each element reads its own type byte, so position is left at the type byte when parse is
        // called.
        VendorDataElement element;
        int position = offset;
        int bytesParsed;

        //Parse all of the data elements in the advertising data
        while (data.length - position > 0)
        {
            // Whenever bytes remain, parse consumes at least the type byte, so the loop always
            // advances and ends.
            element = null;

            //Get the element type
            VendorDataFormatType currentType = VendorDataFormatType.fromCode(ByteUtil.readByte(data, position));

            //Create a new data element based on the type
            if (currentType != null)
            {
                // An unknown type code, or one not handled here, ends parsing. The rest of the
                // data is dropped.
                switch (currentType)
                {
                    case TRBrokerAdvertisementVendorDataFormatSupra:
                        element = new BatteryInfoCommand();
                        break;
                    case TRBrokerAdvertisementVendorDataFormatEventCounter:
                        element = new EventCounterVendorData();
                        break;
                    case TRBrokerAdvertisementVendorDataFormatEventData:
                        element = new EventDataVendorData();
                        break;
                    default:
                        break;
                }
            }

            //Continue processing of the data
            if (element != null)
            {
                //Parse the vendor data element
                bytesParsed = element.parse(data, position);
                // Position advances even for invalid or truncated elements; those are just not
                // added.
                position += bytesParsed;

                //Check for a valid element
                if (element.valid)
                {
                    elements.add(element);
                }
            }
            else
            {
                //Unable to parse any further
                break;
            }
        }

        //Return the elements
        return elements;
    }

    /**
     * Parsing starts at offset 2. The last Supra element wins, and the result is 0 if none is
     * found. An exception, such as from null data, keeps the value found so far.
     */
    static int parseSupraValue(byte[] vendorData) {
        //Return the status value of the last Supra element in the vendor data
        int rval = 0;
        try {
            for (VendorDataElement e : (ArrayList<VendorDataElement>) parseVendorData(vendorData,2)) {
                if (e instanceof BatteryInfoCommand) {
                    rval = ((BatteryInfoCommand)e).batteryStatus;
                }
            }
        } catch (Exception ex) {
            //Keep the value found before the error
        }
        return rval;
    }
}
