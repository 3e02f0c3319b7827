/*
 * Builds a request body that carries only the app instance id and relays the backend's answer to a
 * RegistrationListener. The id stored by buildRequest is reused by onEvent for error reporting, so
 * buildRequest must run first for the report to include it.
 */
package com.telmerex.mobile.sdk.requests;

import com.telmerex.mobile.sdk.backend.BackendClient;
import com.telmerex.mobile.sdk.callback.PluginEventListener;
import com.telmerex.mobile.sdk.api.ApiException2;
import com.telmerex.mobile.sdk.json.HttpResult;
import com.telmerex.mobile.sdk.json.JsonUtils;
import com.telmerex.mobile.sdk.callback2.RegistrationListener;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

import org.json.JSONException;
import org.json.JSONObject;

public class InstanceRequest extends RequestHandler implements PluginEventListener {
    private final RegistrationListener listener;
    private String appInstanceId;

    public InstanceRequest(BackendClient backendClient, RegistrationListener listener) {
        super(backendClient);
        this.listener = listener;
    }

    public JSONObject buildRequest(String appInstanceId) throws JSONException {
        this.appInstanceId = appInstanceId;
        JSONObject request = new JSONObject();
        // JSONException is declared here rather than wrapped into ApiException2, as the other
        // builders do, so callers must handle it directly.
        request.put("mobileAppInstanceId", this.appInstanceId);
        return request;
    }

    @Override
    public void onEvent(HttpResult response) {
        SdkStatus2 sdkStatus = new SdkStatus2();
        try {
            extractResponse(response);
            try {
                if (this.listener != null) {
                    this.listener.notifyBackendEvent(sdkStatus);
                }
            } catch (Exception e) {
                throw new ApiException2(JsonUtils.statusFromError(SdkStatus2.StatusCode.CORE_ERROR, e));
            }
        } catch (ApiException2 e) {
            // Core errors are reported before the listener is notified
            if (e.getStatus().getCode() == SdkStatus2.StatusCode.CORE_ERROR) {
                reportError(appInstanceId, response.getCorrelationId(), e);
            }

            if (this.listener != null) {
                this.listener.notifyBackendEvent(e.getStatus());
            }
        }
    }
}
