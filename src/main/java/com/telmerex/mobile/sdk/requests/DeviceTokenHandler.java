package com.telmerex.mobile.sdk.requests;

import com.telmerex.mobile.sdk.callback2.RegistrationListener;
import com.telmerex.mobile.sdk.backend.BackendClient;
import com.telmerex.mobile.sdk.api.ApiException2;
import com.telmerex.mobile.sdk.callback.PluginEventListener;
import com.telmerex.mobile.sdk.json.HttpResult;
import com.telmerex.mobile.sdk.json.JsonUtils;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.model2.SdkStatusException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class builds device token requests and handles the backend replies to them.
 */
public class DeviceTokenHandler extends RequestHandler implements PluginEventListener {
    private final RegistrationListener listener3;
    /**
     * Set by buildDeviceTokenRequest so that onEvent can report errors under this id. It stays
     * null until a request has been built.
     */
    private String instanceId;

    /**
     * Constructor
     *
     * @param listener the BackendClient to send the requests to
     * @param listener3   the callback where onEvent will return to
     */
    public DeviceTokenHandler(final BackendClient listener, final RegistrationListener listener3) {
        super(listener);
        this.listener3 = listener3;
    }


    /**
     * Builds the device token request for the backend
     *
     * @return returns the JsonObject with the request data
     * @throws JSONException if the data cannot be put into the JSON object
     */
    public JSONObject buildDeviceTokenRequest(final String mobileAppInstanceId
        , final String token
        ) throws JSONException {

        // The id is stored before the JSON is built, so it is kept even if a put fails.
        this.instanceId = mobileAppInstanceId;
        JSONObject data = new JSONObject();
        data.put("mobileAppInstanceId", instanceId);
        data.put("token", token);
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
                // A missing "deviceId" throws JSONException, which the general catch turns into
                // CORE_ERROR.
                String deviceId = json.getString("deviceId");

                // On success the listener gets the untouched default status together with the
                // device id.
                if (listener3 != null) listener3.reportErrorMessage(status, deviceId);
                // everything is fine
            } catch ( SdkStatusException ex1 ){
                // rethrow the carried status as an API exception
                throw new ApiException2( ex1.getStatus() );
            } catch (Exception ex) {
                // only response parts are missing
                throw new ApiException2(
                        JsonUtils.statusFromError(SdkStatus2.StatusCode.CORE_ERROR, ex )
                );
            }

        } catch (ApiException2 ex ) {
            // Only CORE_ERROR is reported back to the backend. Backend statuses coming from
            // extractResponse are passed to the listener only.
            if (ex.getStatus().getCode() == SdkStatus2.StatusCode.CORE_ERROR){
                reportError(instanceId,result.getCorrelationId(),ex);
            }
            if (listener3 != null) listener3.notifyEvent(ex.getStatus());
        }
    }
}
