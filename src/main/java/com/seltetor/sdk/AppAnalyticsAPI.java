/*
 * Sends two analytics posts: a screen-usage record tagged with a component's numeric value, and a
 * console-log entry carrying a URL and message. Both start from getInitParams, add values read
 * from shared preferences through the static MainActivity instance when they are present, and hand
 * off to BaseAPI.execute.
 */
package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.fragments.MainActivity;
import com.seltetor.models.Analytics.ScreenUsageComponent;
import com.seltetor.models.Analytics.SurveyInfo;
import com.seltetor.utils.Utils;

import java.util.Map;

public class AppAnalyticsAPI extends BaseAPI {
    private static final String SCREEN_USAGE_SAVE_URL = "/app-analytics/screen-usage-save";
    private static final String TOKEN_REFRESH_LOG_URL = "/app-analytics/console-log";

    public AppAnalyticsAPI(Context context) {
        super(context);
    }

    public void screenUsageSave(ScreenUsageComponent screenUsageComponent, HttpCallback callback) {
        // The multi-property flag comes from the app properties and is compared
        // case-insensitively, so "True" or "TRUE" also counts.
        Map<String, String> params = getInitParams(Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true"));
        params.put("ScreenUsageComponent", Integer.toString(screenUsageComponent.getValue()));

        String memberLoggedIn = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_REFERENCE");
        // With no stored member reference the key is left out entirely rather than sent empty.
        if (memberLoggedIn != null)
            params.put("MemberReference", memberLoggedIn);

        execute(SCREEN_USAGE_SAVE_URL, 1, params, 1, SurveyInfo.class, null, callback);
    }

    /**
     * Each of the four optional values is added only when non-null, so a call with nothing stored
     * sends just the init params.
     */
    public void consoleLog(String url, String consoleMessage) {
        Map<String, String> params = getInitParams(false);

        String token = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_AUTH_TOKEN");
        if (token != null)
            params.put("MemberAuthToken", token);

        String memberReference = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_REFERENCE");
        if (memberReference != null)
            params.put("MemberReference", memberReference);
        if (url != null)
            params.put("Url", url);
        if (consoleMessage != null)
            params.put("ConsoleMessage", consoleMessage);
        // Passes a null callback, so callers of consoleLog get no result back.
        execute(TOKEN_REFRESH_LOG_URL, 1, params, 1, BaseVO.class, null, null);
    }
}
