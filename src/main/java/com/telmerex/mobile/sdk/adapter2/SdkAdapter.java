/*
 * Subclass of SdkException2 whose only constructor passes the given SdkStatus2 straight to the
 * superclass.
 */
package com.telmerex.mobile.sdk.adapter2;

import com.telmerex.mobile.sdk.model2.SdkException2;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

public class SdkAdapter extends SdkException2 {

    public SdkAdapter(SdkStatus2 sdkStatus) {
        super(sdkStatus);
    }
}
