package com.google.android.gms.tapandpay;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Pay's TapAndPayClient (private SDK, not served). There is no Google Wallet on this machine:
 * createWallet opens nothing and getLinkingToken fails with an ApiException, so the app takes its
 * "no wallet key" path.
 */
public class TapAndPayClient {

    TapAndPayClient(Activity activity) {
    }

    public void createWallet(Activity activity, int requestCode) {
    }

    public Task<String> getLinkingToken(String issuerName) {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED,
                "Google Wallet (TapAndPay) is not available on this device")));
    }
}
