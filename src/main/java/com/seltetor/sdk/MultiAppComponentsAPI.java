package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.models.MultiHomeMenuConfig;
import com.seltetor.utils.Utils;

import java.util.Map;

public class MultiAppComponentsAPI extends BaseAPI {
    private static final String HOME_MENU_ITEMS_URL = "/multi-app-components/home-menu-items";

    public MultiAppComponentsAPI(Context context) {
        super(context);
    }

    /**
     * Home screen of the multi-property app.
     *
     * @param responseCallback http response callback, MultiHomeMenuConfig
     * @param isMainClient     use the main client
     */
    public void homeMenuItems(HttpCallback responseCallback, boolean isMainClient) {
        Map<String, String> params = getInitParams(isMainClient);
        String memberReference = Utils.getSharePersistent(context, "MEMBER_REFERENCE");
        if (memberReference != null)
            params.put("MemberReference", memberReference);
        String token = Utils.getSharePersistent(context, "MEMBER_AUTH_TOKEN");
        if (token != null)
            params.put("MemberAuthToken", token);
        execute(HOME_MENU_ITEMS_URL, 0, params, 1, MultiHomeMenuConfig.class, null, responseCallback);
    }
}
