package com.seltetor.sdk;

import android.content.Context;

import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.CacheManager;
import com.seltetor.models.Widgets.BottomSheetConfig;
import com.seltetor.models.Widgets.HelloMemberConfig;
import com.seltetor.models.Widgets.ImageCarouselConfig;
import com.seltetor.models.Widgets.QuickLinksConfig;
import com.seltetor.utils.Utils;

import java.util.Map;

public class WidgetsAPI extends BaseAPI {
    private static final String HELLO_MEMBER_CONFIG_URL = "/widgets/hello-member-config";
    private static final String IMAGE_CAROUSEL_CONFIG_URL = "/widgets/image-carousel-config";
    private static final String QUICK_LINKS_CONFIG_URL = "/widgets/quick-links-config";
    private static final String BOTTOM_SHEET_CONFIG_URL = "/widgets/member-bottom-sheet-config";

    public WidgetsAPI(Context context) {
        super(context);
    }

    public void getHelloMemberConfig(int widgetId, HttpCallback responseCallback) {
        execute(HELLO_MEMBER_CONFIG_URL, 0, getWidgetParams(widgetId), 1, HelloMemberConfig.class, null, responseCallback);
    }

    public void getImageCarouselConfig(int widgetId, HttpCallback responseCallback) {
        execute(IMAGE_CAROUSEL_CONFIG_URL, 0, getWidgetParams(widgetId), 1, ImageCarouselConfig.class, null, responseCallback);
    }

    public void getQuickLinksConfig(int widgetId, HttpCallback responseCallback) {
        execute(QUICK_LINKS_CONFIG_URL, 0, getWidgetParams(widgetId), 1, QuickLinksConfig.class, null, responseCallback);
    }

    /**
     * Bookings and events of the logged in member for the bottom sheet, cached.
     *
     * @param activity         main activity
     * @param responseCallback http response callback, BottomSheetConfig
     * @param refreshData      drop the cached copy first (CacheManager keeps its file name)
     */
    public void getBottomSheetConfig(MainActivity activity, HttpCallback responseCallback, boolean refreshData) {
        if (refreshData) {
            String cacheKey = Utils.getSharePersistent(activity, "BOTTOM_SHEET_WIDGET_CACHE_KEY");
            if (cacheKey != null && cacheKey.length() > 0)
                CacheManager.removeFileByName(cacheKey);
        }
        executeWithCache(BOTTOM_SHEET_CONFIG_URL, 0, getMemberParams(), 1, BottomSheetConfig.class, null, responseCallback);
    }

    private Map<String, String> getWidgetParams(int widgetId) {
        Map<String, String> params = getMemberParams();
        params.put("WidgetId", Integer.toString(widgetId));
        return params;
    }

    private Map<String, String> getMemberParams() {
        Map<String, String> params = getInitParams();
        String memberReference = Utils.getSharePersistent(context, "MEMBER_REFERENCE");
        if (memberReference != null)
            params.put("MemberReference", memberReference);
        String token = Utils.getSharePersistent(context, "MEMBER_AUTH_TOKEN");
        if (token != null)
            params.put("MemberAuthToken", token);
        return params;
    }
}
