package com.telmerex.mobile.sdk.pluginapi;

import com.telmerex.mobile.sdk.model2.SdkException2;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

public class PluginException extends SdkException2 {
    public PluginException(SdkStatus2 status) {
        super(status);
    }
}
