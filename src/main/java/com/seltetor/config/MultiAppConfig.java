/*
 * Holds app-wide display and link settings in one shared instance whose references stay null and
 * flags false until a server fetch fills them. populateMultiAppConfig asks AppConfigAPI for a
 * config object, copies each of its fields into the shared instance, then signals the caller
 * through a Handler.Callback, so readers should use the getters after that signal. colorForKey and
 * stringColorForKey turn AppColors entries, stored as hex digits without a leading hash, into an
 * Android color int or a "#"-prefixed string, with black or an empty string as the fallback.
 */
package com.seltetor.config;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import com.seltetor.models.ContentBlock;
import com.seltetor.sdk.AppConfigAPI;
import com.seltetor.sdk.BaseVO;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;

import java.util.List;
import java.util.Map;

public class MultiAppConfig extends BaseVO {

    /**
     * Version id used by Java serialization for this class.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Created at class load, so getInstance never returns null; objects produced by the API are
     * separate, and their values are copied into this one.
     */
    private static MultiAppConfig ourInstance = new MultiAppConfig();

    private String HotelName;
    public String getHotelName() { return HotelName; }
    public void setHotelName(String hotelName) { HotelName = hotelName; }

    /**
     * Maps a color key to hex digits without "#", which colorForKey and stringColorForKey prepend
     * themselves.
     */
    private Map<String, String> AppColors;
    public Map<String, String> getAppColors() { return AppColors; }
    public void setAppColors(Map<String, String> appColors) { AppColors = appColors; }

    private String MemberSignupLink;
    public String getMemberSignupLink() { return MemberSignupLink; }
    public void setMemberSignupLink(String memberSignupLink) { MemberSignupLink = memberSignupLink; }

    private String MemberLoginLink;
    public String getMemberLoginLink() { return MemberLoginLink; }
    public void setMemberLoginLink(String memberLoginLink) { MemberLoginLink = memberLoginLink; }

    private String MultiAppContactPhone;
    public String getMultiAppContactPhone() { return MultiAppContactPhone; }
    public void setMultiAppContactPhone(String multiAppContactPhone) { MultiAppContactPhone = multiAppContactPhone; }

    private String HotelDirectoryLabel;
    public String getHotelDirectoryLabel() { return HotelDirectoryLabel; }
    public void setHotelDirectoryLabel(String hotelDirectoryLabel) { HotelDirectoryLabel = hotelDirectoryLabel; }

    /**
     * Like every boolean flag here, stays false until populateMultiAppConfig copies a fetched
     * value.
     */
    private boolean DisplayMemberFeatures;
    public boolean getDisplayMemberFeatures() { return DisplayMemberFeatures; }
    public void setDisplayMemberFeatures(boolean displayMemberFeatures) { DisplayMemberFeatures = displayMemberFeatures; }

    private String HomeScreenImagePath;
    public String getHomeScreenImagePath() { return HomeScreenImagePath; }
    public void setHomeScreenImagePath(String homeScreenImagePath) { HomeScreenImagePath = homeScreenImagePath; }

    private boolean DisplaySearchWidget;
    public boolean getDisplaySearchWidget() { return DisplaySearchWidget; }
    public void setDisplaySearchWidget(boolean displaySearchWidget) { DisplaySearchWidget = displaySearchWidget; }

    private boolean DisplayPropertiesTable;
    public boolean getDisplayPropertiesTable() { return DisplayPropertiesTable; }
    public void setDisplayPropertiesTable(boolean displayPropertiesTable) { DisplayPropertiesTable = displayPropertiesTable; }

    private boolean DisplayCustomContentBlocks;
    public boolean getDisplayCustomContentBlocks() { return DisplayCustomContentBlocks; }
    public void setDisplayCustomContentBlocks(boolean displayCustomContentBlocks) { DisplayCustomContentBlocks = displayCustomContentBlocks; }

    /**
     * The list reference from the fetched object is stored as is, so the shared instance and that
     * object point to the same list.
     */
    private List<ContentBlock> ContentBlocks;
    public List<ContentBlock> getContentBlocks() { return ContentBlocks; }
    public void setContentBlocks(List<ContentBlock> contentBlocks) { ContentBlocks = contentBlocks; }

    private boolean DisplaySearchAllOption;
    public boolean getDisplaySearchAllOption() { return DisplaySearchAllOption; }
    public void setDisplaySearchAllOption(boolean displaySearchAllOption) { DisplaySearchAllOption = displaySearchAllOption; }

    private String RoomEngineLink;
    public String getRoomEngineLink() { return RoomEngineLink; }
    public void setRoomEngineLink(String roomEngineLink) { RoomEngineLink = roomEngineLink; }

    private String DateFormat;
    public String getDateFormat() { return DateFormat; }
    public void setDateFormat(String dateFormat) { DateFormat = dateFormat; }

    private String HomeScreenButtonLink;
    public String getHomeScreenButtonLink() { return HomeScreenButtonLink; }
    public void setHomeScreenButtonLink(String homeScreenButtonLink) { HomeScreenButtonLink = homeScreenButtonLink; }

    private String HomeScreenButtonLabel;
    public String getHomeScreenButtonLabel() { return HomeScreenButtonLabel; }
    public void setHomeScreenButtonLabel(String homeScreenButtonLabel) { HomeScreenButtonLabel = homeScreenButtonLabel; }

    private String SurveyUrl;
    public String getSurveyUrl() { return SurveyUrl; }
    public void setSurveyUrl(String surveyUrl) { SurveyUrl = surveyUrl; }

    /**
     * Copied from the server like the rest; this class reads it and ForceUpdateMaxVersion only
     * through their getters.
     */
    private boolean ForceUpdate;
    public boolean getForceUpdate() {
        return ForceUpdate;
    }
    public void setForceUpdate(boolean forceUpdate) {
        ForceUpdate = forceUpdate;
    }

    private String ForceUpdateMaxVersion;
    public String getForceUpdateMaxVersion() {
        return ForceUpdateMaxVersion;
    }
    public void setForceUpdateMaxVersion(String forceUpdateMaxVersion) {
        ForceUpdateMaxVersion = forceUpdateMaxVersion;
    }

    private boolean SearchWidgetOpenInSystemBrowser;
    public boolean getSearchWidgetOpenInSystemBrowser() { return SearchWidgetOpenInSystemBrowser; }
    public void setSearchWidgetOpenInSystemBrowser(boolean searchWidgetOpenInSystemBrowser) { SearchWidgetOpenInSystemBrowser = searchWidgetOpenInSystemBrowser; }

    private boolean HideBottomSearchBar;
    public boolean getHideBottomSearchBar() { return HideBottomSearchBar; }
    public void setHideBottomSearchBar(boolean hideBottomSearchBar) { HideBottomSearchBar = hideBottomSearchBar; }

    /**
     * Returns the same object on every call, so a value set by one caller is seen by all others.
     */
    public static MultiAppConfig getInstance() {
        return ourInstance;
    }

    /**
     * Sends an asynchronous request and returns before any value changes; the callback runs only
     * after a non-null result has been copied in. A null result leaves the old values in place and
     * the callback is not called, and only onSuccess is overridden here.
     */
    public void populateMultiAppConfig(Context context, Handler.Callback callback) {
        new AppConfigAPI(context).MultiAppConfig(new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                // The response object is itself a MultiAppConfig, distinct from the shared
                // instance; a result of another type makes this cast throw ClassCastException.
                MultiAppConfig multiAppConfig = (MultiAppConfig) result.getObj();
                if (multiAppConfig == null) { return; }
                // Each setter below writes onto the shared instance, overwriting every field,
                // including with null or false values taken from the response.
                setHotelName(multiAppConfig.getHotelName());
                setAppColors(multiAppConfig.getAppColors());
                setMemberSignupLink(multiAppConfig.getMemberSignupLink());
                setMemberLoginLink(multiAppConfig.getMemberLoginLink());
                setMultiAppContactPhone(multiAppConfig.getMultiAppContactPhone());
                setHotelDirectoryLabel(multiAppConfig.getHotelDirectoryLabel());
                setDisplayMemberFeatures(multiAppConfig.getDisplayMemberFeatures());
                setHomeScreenImagePath(multiAppConfig.getHomeScreenImagePath());
                setDisplaySearchWidget(multiAppConfig.getDisplaySearchWidget());
                setDisplayPropertiesTable(multiAppConfig.getDisplayPropertiesTable());
                setDisplayCustomContentBlocks(multiAppConfig.getDisplayCustomContentBlocks());
                setContentBlocks(multiAppConfig.getContentBlocks());
                setDisplaySearchAllOption(multiAppConfig.getDisplaySearchAllOption());
                setRoomEngineLink(multiAppConfig.getRoomEngineLink());
                setDateFormat(multiAppConfig.getDateFormat());
                setHomeScreenButtonLink(multiAppConfig.getHomeScreenButtonLink());
                setHomeScreenButtonLabel(multiAppConfig.getHomeScreenButtonLabel());
                setSurveyUrl(multiAppConfig.getSurveyUrl());
                setForceUpdate(multiAppConfig.getForceUpdate());
                setForceUpdateMaxVersion(multiAppConfig.getForceUpdateMaxVersion());
                setSearchWidgetOpenInSystemBrowser(multiAppConfig.getSearchWidgetOpenInSystemBrowser());
                setHideBottomSearchBar(multiAppConfig.getHideBottomSearchBar());
                // The empty Message only signals completion; callers read the settings through
                // getInstance.
                callback.handleMessage(new Message());
            }
        });
    }

    /**
     * Converts a stored hex value to an ARGB int, e.g. "FF0000" becomes "#FF0000", which
     * Color.parseColor turns into opaque red 0xFFFF0000. A missing map, key or empty value yields
     * Color.BLACK.
     */
    public int colorForKey(String key) {
        if (AppColors == null) { return Color.BLACK; }
        String hexString = AppColors.get(key);
        if (hexString == null || hexString.isEmpty()) { return Color.BLACK; }
        // Color.parseColor throws IllegalArgumentException for text it cannot read, such as
        // "#GG0000", and nothing here catches it.
        int color = Color.parseColor("#" + hexString);
        return color;
    }

    /**
     * String counterpart of colorForKey: no map, key or value gives an empty string rather than
     * black, and the hex text is not validated, so "00AA88" simply yields "#00AA88".
     */
    public String stringColorForKey(String key) {
        if (AppColors == null) { return ""; }
        String hexString = AppColors.get(key);
        if (hexString == null || hexString.isEmpty()) { return ""; }
        return "#" + hexString;
    }

}
