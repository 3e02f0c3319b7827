package com.assaabloy.mobilekeys.api.ble;

/** Opens a reader as the phone approaches it, without a gesture. */
public class SeamlessOpeningTrigger extends OpeningTrigger {
    public SeamlessOpeningTrigger() {
        super(ConnectionMode.BLE_ONLY);
    }
}
