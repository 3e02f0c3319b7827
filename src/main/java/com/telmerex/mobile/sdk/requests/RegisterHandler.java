package com.telmerex.mobile.sdk.requests;

import com.telmerex.mobile.sdk.callback2.RegistrationListener;
import com.telmerex.mobile.sdk.backend.BackendClient;
import com.telmerex.mobile.sdk.api.ApiException2;
import com.telmerex.mobile.sdk.callback.PluginEventListener;
import com.telmerex.mobile.sdk.json.HttpResult;
import com.telmerex.mobile.sdk.json.JsonUtils;
import com.telmerex.mobile.sdk.model.ConfirmationMethod;
import com.telmerex.mobile.sdk.model.OsType;
import com.telmerex.mobile.sdk.model.PushType2;
import com.telmerex.mobile.sdk.model2.RfInterfaces;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.model2.SecurityCategory2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class builds register requests and handles the backend replies to them.
 */

public class RegisterHandler extends RequestHandler implements PluginEventListener {

    private final RegistrationListener listener2;
    /**
     * Set from the reply. If "mobileAppInstanceId" is missing, it keeps its earlier value, which
     * is null on first use.
     */
    private String instanceId;

    /**
     * Constructor
     *
     * @param listener the BackendClient to send the requests to
     * @param listener2 the callback where onEvent will return to
     */
    public RegisterHandler(BackendClient listener, RegistrationListener listener2) {
        super(listener);
        this.listener2 = listener2;
    }


    /**
     * Builds registerInstanceRequest data for backend
     *
     * @return returns the JsonObject with the request data
     * @throws JSONException if the data cannot be put into the JSON object
     */
    public JSONObject buildRegisterRequest(final long mobileAppId
            , final String pushId
            , final PushType2 pushType
            , final String publicRegistrationId
            , final RfInterfaces supportedInterfaces
            , final ConfirmationMethod confirmationMethod
            , final String sdkVersion
            , final OsType osType
            , final String osVersion
            , final String phoneVendor
            , final String phoneModel
            , final SecurityCategory2 securityCategory
    ) throws JSONException {

        JSONObject data = new JSONObject();
        data.put("mobileAppId", mobileAppId);
        // A null pushId is left out of the request.
        if (pushId != null) {
            data.put("pushId", pushId);
        }
        // NONE is left out. Any other value, and likewise osType and securityCategory, must be
        // non-null because getValue is called on it.
        if (pushType != PushType2.NONE) {
            data.put("pushType", pushType.getValue());
        }
        data.put("publicRegistrationId", publicRegistrationId);
        data.put("supportedRfInterfaces", RfInterfaces.toJson(supportedInterfaces));
        // confirmationMethod is put as the object itself, not through getValue like the other
        // enums.
        data.put("confirmationMethod", confirmationMethod);
        data.put("sdkVersion", sdkVersion);
        data.put("osType", osType.getValue());
        data.put("osVersion", osVersion);
        data.put("phoneVendor", phoneVendor);
        data.put("phoneModel", phoneModel);
        data.put("securityCategory", securityCategory.getValue());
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
                // The id is stored before the listener runs, so an error thrown by the listener is
                // reported under the new id.
                instanceId = json.getString("mobileAppInstanceId");
                if (listener2 != null) listener2.reportFailure(status, instanceId);
                // everything is fine
            } catch (Exception ex) {
                // only response parts are missing
                throw new ApiException2(
                        JsonUtils.statusFromError(SdkStatus2.StatusCode.CORE_ERROR, ex )
                );
            }
        } catch (ApiException2 ex) {
            // Only CORE_ERROR is reported back. The true flag is passed to logFailure on every
            // error path.
            if (ex.getStatus().getCode() == SdkStatus2.StatusCode.CORE_ERROR){
                reportError(instanceId, result.getCorrelationId(), ex);
            }
            if (listener2 != null) listener2.logFailure(ex.getStatus(), true );
        }
    }
}
