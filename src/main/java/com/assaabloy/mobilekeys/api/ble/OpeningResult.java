package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

/** The end of an opening: its status, the payload the reader sent with it, and the opening type. */
public class OpeningResult {
    private final OpeningStatus openingStatus;
    private final byte[] statusPayload;
    private final OpeningType openingType;

    public OpeningResult(OpeningStatus openingStatus, byte[] statusPayload, OpeningType openingType) {
        this.openingStatus = openingStatus;
        this.statusPayload = statusPayload == null ? new byte[0] : statusPayload.clone();
        this.openingType = openingType;
    }

    public OpeningStatus getOpeningStatus() {
        return openingStatus;
    }

    public byte[] getStatusPayload() {
        return statusPayload.clone();
    }

    @Override
    public String toString() {
        return "OpeningResult[" + openingStatus + ", " + openingType + ", payload=" + HexUtils.toHex(statusPayload) + "]";
    }
}
