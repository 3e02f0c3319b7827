package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.EndpointParameters;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.OtpCounter;
import com.assaabloy.seos.access.domain.OtpValue;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;

import java.io.IOException;

/** Tags of the Seos data objects, and the object type each tag is read as. */
public final class SeosObjects {
    public static final SeosTag ENDPOINT_PARAMETERS = new SeosTag(0xFF02);
    public static final SeosTag OTP_COUNTER_VALUE = new SeosTag(0xFF03);
    public static final SeosTag OTP_VALUE = new SeosTag(0xFF04);

    private SeosObjects() {
    }

    public static SeosTag dataObject(SeosTag tag) {
        return tag;
    }

    /** Builds the object that stands for a tag and value read from the applet. */
    public static SeosObject create(SeosTag tag, byte[] value) throws IOException {
        if (Oid.TAG.equals(tag)) {
            return new Oid(value);
        } else if (ENDPOINT_PARAMETERS.equals(tag)) {
            return new EndpointParameters(tag, value);
        } else if (OTP_COUNTER_VALUE.equals(tag)) {
            return new OtpCounter(tag, value);
        } else if (OTP_VALUE.equals(tag)) {
            return new OtpValue(tag, value);
        }
        return new DataObject(tag, value);
    }
}
