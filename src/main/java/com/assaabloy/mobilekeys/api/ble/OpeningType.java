package com.assaabloy.mobilekeys.api.ble;

/** How an opening was triggered; each type has its bit in the advertised flags. */
public enum OpeningType {
    PROXIMITY(0x01),
    PROXIMITY_ENHANCED(0x02),
    SEAMLESS(0x04);

    private final int supportedBitMask;

    OpeningType(int supportedBitMask) {
        this.supportedBitMask = supportedBitMask;
    }

    public int supportedBitMask() {
        return supportedBitMask;
    }
}
