/*
 * Requests three app configurations from the backend: the multi-property config, the single-app
 * config and the screen config, each parsed into a single object. The single-app and screen
 * requests attach the stored member reference and auth token when present. They wrap building and
 * sending in a catch that discards any exception, so such a failure does not reach the caller and
 * the callback is not invoked from here.
 */
package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.config.MultiAppConfig;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.ScreenConfig;
import com.seltetor.utils.Utils;

import java.util.Map;

public class AppConfigAPI extends BaseAPI {
    private static final String MULTI_APP_CONFIG_URL = "/app-config/multi-app-config";
    private static final String SINGLE_APP_CONFIG_URL = "/app-config/single-app-config";
    private static final String SCREEN_CONFIG_URL = "/app-config/screen-config";

    public AppConfigAPI(Context context) {
        super(context);
    }

    /**
     * getInitParams(true) builds the request as multi-property and no member data is added. Unlike
     * the other two methods, exceptions here propagate to the caller.
     */
    public void MultiAppConfig(HttpCallback callback) {
        execute(MULTI_APP_CONFIG_URL, 0, getInitParams(true), 1, MultiAppConfig.class, null, callback);
    }

    public void SingleAppConfig(HttpCallback callback) {
        try {
            // Passing false builds the request as single-property.
            Map<String, String> params = getInitParams(false);
            String memberReference = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_REFERENCE");
            if (memberReference != null)
                params.put("MemberReference", memberReference);

            String token = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_AUTH_TOKEN");
            if (token != null)
                params.put("MemberAuthToken", token);

            // This call sits inside the try, so an exception thrown by execute is also discarded.
            execute(SINGLE_APP_CONFIG_URL, 0, params, 1, SingleAppConfig.class, null, callback);
        }catch (Exception e){

        }
    }
    /**
     * Same parameters and exception handling as SingleAppConfig, but a different endpoint and a
     * ScreenConfig response.
     */
    public void screenConfig(HttpCallback callback) {
        try {
            Map<String, String> params = getInitParams(false);
            String memberReference = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_REFERENCE");
            if (memberReference != null)
                params.put("MemberReference", memberReference);

            String token = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_AUTH_TOKEN");
            if (token != null)
                params.put("MemberAuthToken", token);

            execute(SCREEN_CONFIG_URL, 0, params, 1, ScreenConfig.class, null, callback);
        }catch (Exception e){

        }
    }
}
