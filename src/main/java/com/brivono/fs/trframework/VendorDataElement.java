package com.brivono.fs.trframework;

//Defines a data element that may exist in TR vendor data
abstract class VendorDataElement
{
    //------------------------------
    //Fields
    //------------------------------
    int length;
    int type;
    byte[] payload;
    boolean valid;

    //------------------------------
    //Methods/Functions
    //------------------------------
    VendorDataElement(int length)
    {
        //Initialize a new instance of the object
        //Params:
        //  length: The length of the data element payload, excluding the preceding type byte
        this.length = length;
    }

    //------------------------------
    //Methods/Functions
    //------------------------------
    int parse(byte[] payload, int startOffset)
    {
        //Pull data from the specified byte array and return the number of bytes parsed
        //Params:
        //  payload: The payload to be parsed
        //  startOffset: The offset to begin parsing data from
        int offset = startOffset;

        //Clear any previous parse results
        this.type = 0;
        // payload is not cleared, so after a short read it still holds the previous parse while
        // valid stays false.
        this.valid = false;

        //Pull out the current type
        if (payload.length - offset >= 1)
        {
            // The type byte is consumed here. With no bytes left, type stays 0 and nothing is
            // read.
            this.type = ByteUtil.readByte(payload, offset++);
        }

        //Check for available payload bytes to pull from the buffer
        if (payload.length - offset >= this.length)
        {
            //Dump the data to the vendor data payload
            this.payload = new byte[this.length];
            // For example, with length 4 and 6 bytes left at startOffset, this returns 5: one type
            // byte plus four payload bytes.
            ByteUtil.copyBytes(payload, offset, this.payload, 0, this.length);
            offset += this.length;

            //Check the integrity of the data
            this.valid = this.isValid();
        }

        //Return the number of bytes parsed
        return offset - startOffset;
    }

    //------------------------------
    //Methods/Functions - Abstract
    //------------------------------
    protected abstract boolean isValid();
}
