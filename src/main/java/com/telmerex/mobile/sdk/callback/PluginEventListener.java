/*
 * Callback contract with one method that receives an HttpResult when an event fires.
 */
package com.telmerex.mobile.sdk.callback;

import com.telmerex.mobile.sdk.json.HttpResult;

public interface PluginEventListener {
    void onEvent(HttpResult result);
}
