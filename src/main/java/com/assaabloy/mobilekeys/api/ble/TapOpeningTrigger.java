package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

/** Opens a reader when the phone is held to it (BLE proximity). */
public class TapOpeningTrigger extends OpeningTrigger {
    private final Context context;

    public TapOpeningTrigger(Context context) {
        super(ConnectionMode.BLE_ONLY);
        this.context = context.getApplicationContext();
    }
}
