package com.google.android.gms.tapandpay;

import android.app.Activity;

/**
 * Stand-in for Google Pay's TapAndPay entry point (play-services-tapandpay is a private SDK that no public
 * registry serves). Written from the app's calls (DigitalKeySuccessFragment); see TapAndPayClient.
 */
public final class TapAndPay {

    private TapAndPay() {
    }

    public static TapAndPayClient getClient(Activity activity) {
        return new TapAndPayClient(activity);
    }
}
