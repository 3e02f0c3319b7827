/*
 * Assembles the device registration body from app, push, OS and handset details and forwards the
 * backend's reply to a DeviceInfoListener. Optional enum fields are left out when they are null or
 * set to their placeholder value, while the plain string fields are written as given. The app
 * instance id saved by buildRequest is used by onEvent when a CORE_ERROR has to be reported, and
 * every outcome reaches the listener through notifyWarning.
 */
package com.telmerex.mobile.sdk.requests;

import com.telmerex.mobile.sdk.backend.BackendClient;
import com.telmerex.mobile.sdk.callback.PluginEventListener;
import com.telmerex.mobile.sdk.api.ApiException2;
import com.telmerex.mobile.sdk.json.HttpResult;
import com.telmerex.mobile.sdk.json.JsonUtils;
import com.telmerex.mobile.sdk.callback2.DeviceInfoListener;
import com.telmerex.mobile.sdk.model.OsType;
import com.telmerex.mobile.sdk.model.PushType2;
import com.telmerex.mobile.sdk.model2.RfInterfaces;
import com.telmerex.mobile.sdk.model2.SdkStatus2;
import com.telmerex.mobile.sdk.model2.SecurityCategory2;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationRequest extends RequestHandler implements PluginEventListener {
    private final DeviceInfoListener listener;
    private String appInstanceId;

    public RegistrationRequest(BackendClient backendClient, DeviceInfoListener listener) {
        super(backendClient);
        this.listener = listener;
    }

    public JSONObject buildRequest(
            String appInstanceId,
            RfInterfaces supportedInterfaces,
            String pushId,
            PushType2 pushType,
            String sdkVersion,
            String osVersion,
            String phoneVendor,
            String phoneModel,
            OsType osType,
            SecurityCategory2 securityCategory
    ) throws ApiException2 {

        this.appInstanceId = appInstanceId;
        JSONObject request = new JSONObject();
        try {
            request.put("mobileAppInstanceId", this.appInstanceId);
            // supportedRfInterfaces is left out entirely when no interfaces are given, rather than
            // being sent as an empty value.
            if (supportedInterfaces != null) {
                request.put("supportedRfInterfaces", RfInterfaces.toJson(supportedInterfaces));
            }
            // With org.json, putting a null value removes the key, so a null pushId, sdkVersion,
            // osVersion, phoneVendor or phoneModel produces no field at all.
            request.put("pushId", pushId);
            // PushType2.NONE is treated like null, so a pushType of NONE sends no pushType key;
            // any other value is sent through getValue().
            if (pushType != null && pushType != PushType2.NONE) {
                request.put("pushType", pushType.getValue());
            }
            request.put("sdkVersion", sdkVersion);
            request.put("osVersion", osVersion);
            request.put("phoneVendor", phoneVendor);
            request.put("phoneModel", phoneModel);
            if (osType != null && osType != OsType.NONE) {
                request.put("osType", osType.getValue());
            }
            // An UNKNOWN security category is dropped in the same way as OsType.NONE above.
            if (securityCategory != null && securityCategory != SecurityCategory2.UNKNOWN) {
                request.put("securityCategory", securityCategory.getValue());
            }
        } catch (JSONException e) {
            throw JsonUtils.wrapAsBackendError(e);
        }

        return request;
    }

    @Override
    public void onEvent(HttpResult response) {
        SdkStatus2 sdkStatus = new SdkStatus2();
        try {
            extractResponse(response);
            try {
                if (this.listener != null) {
                    this.listener.notifyWarning(sdkStatus);
                }
            } catch (Exception e) {
                // A listener exception becomes CORE_ERROR, is reported, and then notifyWarning
                // runs again with that error status.
                throw new ApiException2(JsonUtils.statusFromError(SdkStatus2.StatusCode.CORE_ERROR, e));
            }
        } catch (ApiException2 e) {
            // Core errors are reported before the listener is notified
            if (e.getStatus().getCode() == SdkStatus2.StatusCode.CORE_ERROR) {
                reportError(appInstanceId, response.getCorrelationId(), e);
            }

            if (this.listener != null) {
                this.listener.notifyWarning(e.getStatus());
            }
        }
    }
}
