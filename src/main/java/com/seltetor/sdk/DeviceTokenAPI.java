package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.CallResult;
import com.seltetor.models.DeviceToken;

import java.util.Map;

public class DeviceTokenAPI extends BaseAPI {
    private static final String DEVICE_TOKEN_URL = "/device-token/create";
    private static final String UPDATE_TOKEN_URL = "/device-token/update";

    public DeviceTokenAPI(Context context) {
        super(context);
    }

    /**
     * Get a device token for this device.
     *
     * @param responseCallback http response callback, DeviceToken
     * @param guestToken       push registration id saved by an older version (may be null)
     * @param registrationId   push registration id (may be null)
     */
    public void deviceToken(HttpCallback responseCallback, String guestToken, String registrationId) {
        Map<String, String> params = getInitParams();
        if (guestToken != null)
            params.put("GuestToken", guestToken);
        if (registrationId != null)
            params.put("RegistrationId", registrationId);
        execute(DEVICE_TOKEN_URL, 1, params, 1, DeviceToken.class, null, responseCallback);
    }

    /**
     * Update the push registration id of this device's token.
     *
     * @param responseCallback http response callback, CallResult
     * @param guestToken       push registration id saved by an older version (may be null)
     * @param registrationId   push registration id
     */
    public void updateToken(HttpCallback responseCallback, String guestToken, String registrationId) {
        Map<String, String> params = getInitParams();
        if (guestToken != null)
            params.put("GuestToken", guestToken);
        if (registrationId != null)
            params.put("RegistrationId", registrationId);
        execute(UPDATE_TOKEN_URL, 1, params, 1, CallResult.class, null, responseCallback);
    }
}
