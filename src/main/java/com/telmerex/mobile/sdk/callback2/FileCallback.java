/*
 * Callback that receives SdkStatus2 values either as info events or as info notices.
 */
package com.telmerex.mobile.sdk.callback2;

import com.telmerex.mobile.sdk.model2.SdkStatus2;

public interface FileCallback {

    void onInfoEvent(SdkStatus2 status);
    void onInfo(SdkStatus2 status);
}
