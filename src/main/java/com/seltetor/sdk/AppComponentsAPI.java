/*
 * Fetches UI component data from backend endpoints: menu lists, welcome content, live tiles,
 * branding, external links and hub page config. Each method builds a map with getInitParams, adds
 * request-specific keys and, for some requests, the stored member reference and auth token, then
 * calls BaseAPI.execute or executeWithCache. List responses pass a Gson TypeToken type with a null
 * class and 0 as the fourth argument. Single-object responses pass a class with a null type and 1.
 * getAppComponents fires a batch of these requests with no callbacks.
 */
package com.seltetor.sdk;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.BrandingItem;
import com.seltetor.models.ExternalPageLink;
import com.seltetor.models.HubPage.HubPageConfig;
import com.seltetor.models.LiveTileItem;
import com.seltetor.models.MenuItem;
import com.seltetor.models.WelcomeContent;
import com.seltetor.utils.Utils;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class AppComponentsAPI extends BaseAPI {
    private static final String HOTEL_INFO_ITMES_URL = "/app-components/hotel-info-items/";
    private static final String EXPLORE_MENU_ITMES_URL = "/app-components/explore-menu-items/";
    private static final String TOOLBAR_MENU_ITMES_URL = "/app-components/toolbar-items/";
    private static final String SETTINGS_MENU_ITMES_URL = "/app-components/setting-items/";
    private static final String HOME_MENU_ITMES_URL = "/app-components/home-menu-items/";

    private static final String WELCOME_SCREEN_CONTENT_URL = "/app-components/welcome-screen-content/";
    private static final String LIVE_TILE_ITEM_URL = "/app-components/live-tile-item";
    private static final String BRANDING_ITMES_URL = "/app-components/branding";
    private static final String EXTERNAL_PAGE_LINKS_URL = "/app-components/external-page-links";
    private static final String HUB_PAGE_CONFIG_URL = "/app-config/hub-page-config/";

    public AppComponentsAPI(Context context) {
        super(context);
    }

    /**
     * Issues six requests with null callbacks. The home menu goes uncached. Explore, branding,
     * external links and settings go through executeWithCache, with settings requested once for
     * logged-out (false) and once for logged-in (true).
     */
    public void getAppComponents() {
        homeMenuItems(null);
        exploreMenuItemsWithCache(null);
        brandingItemsWitchCache(null);
        externalPageLinksWithCache(null);
        settingsItemsWithCache(false, null);
        settingsItemsWithCache(true, null);
    }

    /**
     * The member reference and token are each added only when stored, so a logged-out device sends
     * the request without them.
     */
    public void homeMenuItems(HttpCallback callback) {
        Map<String, String> params = getInitParams();

        String memberReference = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_REFERENCE");
        if (memberReference != null)
            params.put("MemberReference", memberReference);

        String token = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_AUTH_TOKEN");
        if (token != null)
            params.put("MemberAuthToken", token);

        // The anonymous TypeToken subclass keeps List<MenuItem> at runtime; a plain List.class
        // would lose the element type to erasure.
        Type listType = new TypeToken<List<MenuItem>>() {
        }.getType();
        execute(HOME_MENU_ITMES_URL, 0, params, 0, null, listType, callback);
    }

    /**
     * This overload adds MobileAppComponentTypeId as a decimal string, so componentType 3 is sent
     * as "3".
     */
    public void hotelInfoItemsWithCache(int componentType, HttpCallback callback) {
        Map<String, String> params = getInitParams();
        params.put("MobileAppComponentTypeId", Integer.toString(componentType));

        Type listType = new TypeToken<List<MenuItem>>() {
        }.getType();
        executeWithCache(HOTEL_INFO_ITMES_URL, 0, params, 0, null, listType, callback);
    }

    /**
     * Same endpoint and list type as the overload above, but without the component type id or any
     * member data.
     */
    public void hotelInfoItemsWithCache(HttpCallback callback) {
        Map<String, String> params = getInitParams();

        Type listType = new TypeToken<List<MenuItem>>() {
        }.getType();
        executeWithCache(HOTEL_INFO_ITMES_URL, 0, params, 0, null, listType, callback);
    }

    /**
     * Uncached counterpart of exploreMenuItemsWithCache; both send only the init params.
     */
    public void exploreMenuItems(HttpCallback callback) {
        Map<String, String> params = getInitParams();

        Type listType = new TypeToken<List<MenuItem>>() {
        }.getType();
        execute(EXPLORE_MENU_ITMES_URL, 0, params, 0, null, listType, callback);
    }
    public void exploreMenuItemsWithCache(HttpCallback callback) {
        Map<String, String> params = getInitParams();

        Type listType = new TypeToken<List<MenuItem>>() {
        }.getType();
        executeWithCache(EXPLORE_MENU_ITMES_URL, 0, params, 0, null, listType, callback);
    }

    /**
     * Unlike toolbarItemsWithCache, this sends no member reference or token.
     */
    public void toolbarItems(HttpCallback callback) {
        Map<String, String> params = getInitParams();
        Type listType = new TypeToken<List<MenuItem>>() {
        }.getType();
        execute(TOOLBAR_MENU_ITMES_URL, 0, params, 0, null, listType, callback);
    }
    public void toolbarItemsWithCache(HttpCallback callback) {
        Map<String, String> params = getInitParams();
        String memberReference = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_REFERENCE");
        if (memberReference != null)
            params.put("MemberReference", memberReference);

        String token = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_AUTH_TOKEN");
        if (token != null)
            params.put("MemberAuthToken", token);
        Type listType = new TypeToken<List<MenuItem>>() {
        }.getType();
        executeWithCache(TOOLBAR_MENU_ITMES_URL, 0, params, 0, null, listType, callback);
    }

    /**
     * MemberLoggedIn comes from the argument, "true" or "false", independently of stored
     * credentials. A caller can therefore pass false while a reference and token are still
     * attached.
     */
    public void settingsItems(boolean memberLoggedIn, HttpCallback callback) {
        Map<String, String> params = getInitParams();
        params.put("MemberLoggedIn", String.valueOf(memberLoggedIn));
        String memberReference = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_REFERENCE");
        if (memberReference != null)
            params.put("MemberReference", memberReference);
        String token = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_AUTH_TOKEN");
        if (token != null)
            params.put("MemberAuthToken", token);
        Type listType = new TypeToken<List<MenuItem>>() {
        }.getType();
        execute(SETTINGS_MENU_ITMES_URL, 0, params, 0, null, listType, callback);
    }

    /**
     * Cached twin of settingsItems with identical parameters; getAppComponents calls it for both
     * flag values.
     */
    public void settingsItemsWithCache(boolean memberLoggedIn, HttpCallback callback) {
        Map<String, String> params = getInitParams();
        params.put("MemberLoggedIn", String.valueOf(memberLoggedIn));
        String memberReference = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_REFERENCE");
        if (memberReference != null)
            params.put("MemberReference", memberReference);
        String token = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_AUTH_TOKEN");
        if (token != null)
            params.put("MemberAuthToken", token);
        Type listType = new TypeToken<List<MenuItem>>() {
        }.getType();
        executeWithCache(SETTINGS_MENU_ITMES_URL, 0, params, 0, null, listType, callback);
    }

    /**
     * Expects a list of WelcomeContent and sends no member data.
     */
    public void welcomeScreenContent(HttpCallback callback) {
        Map<String, String> params = getInitParams();
        Type listType = new TypeToken<List<WelcomeContent>>() {
        }.getType();
        execute(WELCOME_SCREEN_CONTENT_URL, 0, params, 0, null, listType, callback);
    }

    /**
     * Same request as welcomeScreenContent, routed through executeWithCache.
     */
    public void welcomeScreenContentWithCache(HttpCallback callback) {
        Map<String, String> params = getInitParams();
        Type listType = new TypeToken<List<WelcomeContent>>() {
        }.getType();
        executeWithCache(WELCOME_SCREEN_CONTENT_URL, 0, params, 0, null, listType, callback);
    }

    /**
     * Expects a single LiveTileItem. LiveTileType is sent as its decimal string, so 2 becomes "2",
     * together with member data when stored.
     */
    public void liveTileItem(int liveTileType, HttpCallback callback) {
        Map<String, String> params = getInitParams();
        params.put("LiveTileType", String.valueOf(liveTileType));
        String memberReference = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_REFERENCE");
        if (memberReference != null)
            params.put("MemberReference", memberReference);
        String token = Utils.getSharePersistent(MainActivity.mainActivityInstance, "MEMBER_AUTH_TOKEN");
        if (token != null)
            params.put("MemberAuthToken", token);
        execute(LIVE_TILE_ITEM_URL, 0, params, 1, LiveTileItem.class, null, callback);
    }

    /**
     * BrandingItem is one object, so the class is passed and the type left null.
     */
    public void brandingItems(HttpCallback callback) {
        Map<String, String> params = getInitParams();
        execute(BRANDING_ITMES_URL, 0, params, 1, BrandingItem.class, null, callback);
    }

    /**
     * Cached variant; this is the one getAppComponents uses.
     */
    public void brandingItemsWitchCache(HttpCallback callback) {
        Map<String, String> params = getInitParams();
        executeWithCache(BRANDING_ITMES_URL, 0, params, 1, BrandingItem.class, null, callback);
    }

    /**
     * The response is parsed as one ExternalPageLink object, not a list.
     */
    public void externalPageLinks(HttpCallback callback) {
        Map<String, String> params = getInitParams();
        execute(EXTERNAL_PAGE_LINKS_URL, 0, params, 1, ExternalPageLink.class, null, callback);
    }

    public void externalPageLinksWithCache(HttpCallback callback) {
        Map<String, String> params = getInitParams();
        executeWithCache(EXTERNAL_PAGE_LINKS_URL, 0, params, 1, ExternalPageLink.class, null, callback);
    }

    /**
     * Sends the id under MobileAppComponentTypeId, the same key hotelInfoItemsWithCache uses, and
     * parses one HubPageConfig.
     */
    public void hubPageConfigWithCache(int MobileAppComponentTypeId, HttpCallback callback) {
        Map<String, String> params = getInitParams();
        params.put("MobileAppComponentTypeId", Integer.toString(MobileAppComponentTypeId));
        executeWithCache(HUB_PAGE_CONFIG_URL, 0, params, 1, HubPageConfig.class, null, callback);
    }
}
