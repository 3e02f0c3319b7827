package com.telmerex.mobile.sdk.requests;

import com.telmerex.mobile.sdk.callback2.LastOperationListener;
import com.telmerex.mobile.sdk.backend.BackendClient;
import com.telmerex.mobile.sdk.api.ApiException2;
import com.telmerex.mobile.sdk.callback.PluginEventListener;
import com.telmerex.mobile.sdk.json.HttpResult;
import com.telmerex.mobile.sdk.json.JsonUtils;
import com.telmerex.mobile.sdk.model2.SdkStatus2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class builds last operation status requests and handles the backend replies to them.
 */
public class StatusHandler extends RequestHandler implements PluginEventListener {
    private final LastOperationListener lastOperationListener;

    /**
     * Constructor
     *
     * @param listener the BackendClient to send the requests to
     * @param lastOperationListener   the callback where onEvent will return to
     */
    public StatusHandler(final BackendClient listener, final LastOperationListener lastOperationListener) {
        super(listener);
        this.lastOperationListener = lastOperationListener;
    }


    /**
     * Builds lastOperationRequest for backend
     *
     * @return returns the JsonObject with the request data
     * @throws JSONException if the data cannot be put into the JSON object
     */
    public JSONObject buildStatusRequest(final String mobileAppInstanceId
        , final String correlationId
        , final JSONObject status
        ) throws JSONException {

        JSONObject data = new JSONObject();
        data.put("mobileAppInstanceId", mobileAppInstanceId);
        data.put("correlationId", correlationId);
        data.put("status", status);
        return data;
    }


    /**
     * Handles the backend reply
     *
     * @param result the backend result
     */
    @Override
    public void onEvent(HttpResult result) {
        SdkStatus2 status = new SdkStatus2();
        try {
            JSONObject json = extractResponse(result);
            try {
                JSONObject status_obj = json.optJSONObject("status");

                if (status_obj != null) {
                    // reading the fields checks that the returned status is complete
                    status_obj.getInt("code");
                    status_obj.getString("description");
                }

                if (lastOperationListener != null) lastOperationListener.onLastOperation(status);
                // everything is fine

            } catch (Exception ex) {
                // only response parts are missing
                status = JsonUtils.statusFromError(SdkStatus2.StatusCode.CORE_ERROR, ex );
                throw new ApiException2( status );
            }
        } catch (ApiException2 ex) {
            if (lastOperationListener != null) lastOperationListener.onLastOperation(ex.getStatus());
        }
    }
}
