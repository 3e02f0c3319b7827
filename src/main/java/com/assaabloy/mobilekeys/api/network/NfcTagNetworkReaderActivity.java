package com.assaabloy.mobilekeys.api.network;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.assaabloy.mobilekeys.api.MobileKeysApi;

/**
 * Started by an NFC tag that names a network reader (its URI is the intent data); opens that reader
 * over the network while enabled.
 */
public class NfcTagNetworkReaderActivity extends Activity {
    private static volatile boolean enabled;

    public static void setEnabled(boolean enabled) {
        NfcTagNetworkReaderActivity.enabled = enabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent() == null ? null : getIntent().getData();
        if (enabled && uri != null) {
            MobileKeysApi.getInstance().getReaderConnectionController().openNetworkReader(uri.toString());
        }
        finish();
    }
}
