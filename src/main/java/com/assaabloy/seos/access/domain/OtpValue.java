package com.assaabloy.seos.access.domain;

import java.nio.charset.StandardCharsets;

/** The current one-time password (ASCII digits). */
public class OtpValue extends DataObject {
    public OtpValue(SeosTag tag, byte[] data) {
        super(tag, data);
    }

    public String formatted() {
        return new String(seosData(), StandardCharsets.US_ASCII);
    }
}
