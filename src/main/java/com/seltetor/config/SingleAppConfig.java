/*
 * Loads the app's server-side configuration into one shared, process-wide instance and serves its
 * values through getters. populateSingleAppConfig asks AppConfigAPI for a fresh configuration
 * object and copies its values, field by field, into the shared instance. It then builds the
 * home-screen widget list, stores the digital key settings on the device under a key built from
 * the hotel name, and finally calls the caller's callback. A null response or a failed request
 * triggers up to four more attempts, counted in a field that lives on the shared instance. After
 * that it shows a dialog that lets the user retry or close the app. Until a fetch succeeds, the
 * getters return Java defaults. The exceptions are getDigitalKeyConfig, which falls back to stored
 * data, and the color helpers, which fall back to black.
 */
package com.seltetor.config;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.seltetor.fragments.MainActivity;
import com.seltetor.models.CountryOption;
import com.seltetor.models.DigitalKeys.DigitalKeyConfig;
import com.seltetor.models.HomeScreenLayout;
import com.seltetor.models.Image;
import com.seltetor.models.Screen;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.SettingsScreenConfig;
import com.seltetor.models.Widgets.Widget;
import com.seltetor.models.Widgets.WidgetDisplayLocation;
import com.seltetor.sdk.AppConfigAPI;
import com.seltetor.sdk.BaseVO;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.Utils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The server response is cast to this same type, so the class serves both as the fetched data
 * object and as the shared holder the rest of the app reads. Adding a setting means adding a
 * field, a getter, and a copy line in populateSingleAppConfig; otherwise the new value never
 * reaches the shared instance.
 */
public class SingleAppConfig extends BaseVO {

    private String HotelName;
    private boolean UseMemberFeatures;
    /**
     * Maps a color key to a hex string written without a leading '#'. colorForKey adds the '#'
     * before parsing, so a value of "1A2B3C" becomes "#1A2B3C".
     */
    private Map<String, String> AppColors;
    private boolean HideHomeScreenLogo;
    private String AppLogoImagePath;
    private String AppPropertyInfoImagePath;
    private String AppToolbarLogoImagePath;
    private String AppLoginScreenLogoImagePath;
    private String RoomEngineLink;
    private List<Image> GalleryImages;
    private boolean ShowRating;
    private String RatingLink;
    private BigDecimal Rating;
    private String RatingImageUrl;
    private int RatingReviewsNumber;
    private boolean ShowPrice;
    private BigDecimal Price;
    private String Currency;
    private boolean AllowHtmlInRoomDescriptions;
    private boolean UseInAppMaps;
    private ScreenConfig ScreenConfig;
    private List<Screen> Screens;
    private boolean UseAlphanumericConfirmationNumber;
    private boolean HideReservationInfoMoneyFields;
    private String HideMoneyFieldsReservationStatuses;
    private String AccessReservationText;
    private String AccessReservationErrorText;
    private boolean ShowFolioCharges;
    private boolean DontAutoProceed;
    /**
     * This field may stay null after deserialization. getDigitalKeyConfig fills it lazily from
     * device storage or from a default object.
     */
    private DigitalKeyConfig DigitalKeyConfig;
    private boolean HideRoomNumber;
    private String ShowRoomNumberReservationStatuses;
    private String RestrictedReservationMessage;
    private List<CountryOption> Countries;
    private boolean HideHomeFromSideMenu;
    private boolean ShowPropertyContact;
    private String ToolbarLogoDisplayPosition;
    private boolean HideChildren;
    private boolean HideOthers;
    private String AdultsLabel;
    private boolean ReservationDetailsShowRoomAddress;
    private boolean ShowMessageCenterButton;
    private String SurveyUrl;
    private boolean ForceUpdate;
    private String ForceUpdateMaxVersion;
    private boolean HideMessageCenter;
    private String DateFormat;
    private String WebviewTransitionConsoleMessage;
    private boolean UseCustomLoader;
    private boolean HideForgotPassword;
    private String ForgotPasswordUrl;
    private String RegisterUrl;
    private SettingsScreenConfig SettingsScreenConfig;
    private List<String> UrlAliases;
    private boolean GatedHotelSpecificContent;
    private boolean HasGeofence;
    private boolean PromptLoginOnLoad;
    private boolean MemberLoginUseEmail;
    private List<Widget> Widgets;
    /**
     * Has no getter and is not copied from the response. It is assigned only inside
     * populateSingleAppConfig, and only when Widgets is non-empty, so a later fetch with no
     * widgets leaves the previous list in place. HomeScreenLayout() reads it.
     */
    private List<Widget> HomeScreenWidgets;
    private String MessageCenterLabel;
    private boolean HybridApp;
    private String MemberLoginResLookupLabel;
    private int WebViewLoadTimeout;

    public String getHotelName() { return HotelName; }
    public boolean getUseMemberFeatures() { return UseMemberFeatures; }
    public Map<String, String> getAppColors() { return AppColors; }
    public boolean getHideHomeScreenLogo() { return HideHomeScreenLogo; }
    public String getAppLogoImagePath() { return AppLogoImagePath; }
    public String getAppPropertyInfoImagePath() { return AppPropertyInfoImagePath; }
    public String getAppToolbarLogoImagePath() { return AppToolbarLogoImagePath; }
    public String getAppLoginScreenLogoImagePath() { return AppLoginScreenLogoImagePath; }
    public String getRoomEngineLink() { return RoomEngineLink; }
    public List<Image> getGalleryImages() { return GalleryImages; }
    public boolean getShowRating() { return ShowRating; }
    public String getRatingLink() { return RatingLink; }
    public BigDecimal getRating() { return Rating; }
    public String getRatingImageUrl() { return RatingImageUrl; }
    public int getRatingReviewsNumber() { return RatingReviewsNumber; }
    public boolean getShowPrice() { return ShowPrice; }
    public BigDecimal getPrice() { return Price; }
    public String getCurrency() { return Currency; }
    public boolean getAllowHtmlInRoomDescriptions() { return AllowHtmlInRoomDescriptions; }
    public boolean getUseInAppMaps() { return UseInAppMaps; }
    public ScreenConfig getScreenConfig() { return ScreenConfig; }
    public void setScreenConfig(ScreenConfig screenConfig) { this.ScreenConfig = screenConfig; }
    public List<Screen> getScreens() { return Screens; }
    public boolean getUseAlphanumericConfirmationNumber() { return UseAlphanumericConfirmationNumber; }
    public boolean getHideReservationInfoMoneyFields() { return HideReservationInfoMoneyFields; }
    public String getHideMoneyFieldsReservationStatuses() { return HideMoneyFieldsReservationStatuses; }
    public String getAccessReservationText() { return AccessReservationText; }
    public String getAccessReservationErrorText() { return AccessReservationErrorText; }
    public boolean getShowFolioCharges() { return ShowFolioCharges; }
    public boolean getDontAutoProceed() { return DontAutoProceed; }
    /**
     * Never returns null. On the first call with an empty field, it reads the object stored under
     * HotelName + "DIGITAL_KEY_CONFIG" (for example "LakesideDIGITAL_KEY_CONFIG"), or
     * "nullDIGITAL_KEY_CONFIG" when HotelName is null. If nothing is stored there, it falls back
     * to a new default DigitalKeyConfig. The result is cached in the field, so later calls skip
     * storage. The context used is MainActivity.mainActivityInstance, which must already be set.
     */
    public DigitalKeyConfig getDigitalKeyConfig() {
        if (DigitalKeyConfig == null) {
            // The key format must match saveDigitalKeyConfigPersistent exactly, or the stored
            // settings from an earlier session are not found.
            DigitalKeyConfig = Utils.getSharePersistentObject(MainActivity.mainActivityInstance, HotelName + "DIGITAL_KEY_CONFIG", com.seltetor.models.DigitalKeys.DigitalKeyConfig.class);
            if (DigitalKeyConfig == null)
                DigitalKeyConfig = new com.seltetor.models.DigitalKeys.DigitalKeyConfig();
        }
        return DigitalKeyConfig;
    }
    public boolean getHideRoomNumber() { return HideRoomNumber; }
    public String getShowRoomNumberReservationStatuses() { return ShowRoomNumberReservationStatuses; }
    public String getRestrictedReservationMessage() { return RestrictedReservationMessage; }
    public List<CountryOption> getCountries() { return Countries; }
    public boolean getHideHomeFromSideMenu() { return HideHomeFromSideMenu; }
    public boolean getShowPropertyContact() { return ShowPropertyContact; }
    public String getToolbarLogoDisplayPosition() { return ToolbarLogoDisplayPosition; }
    public boolean isHideChildren() { return HideChildren; }
    public void setHideChildren(boolean hideChildren) { HideChildren = hideChildren; }
    public boolean isHideOthers() { return HideOthers; }
    public void setHideOthers(boolean hideOthers) { HideOthers = hideOthers; }
    public String getAdultsLabel() { return AdultsLabel; }
    public void setAdultsLabel(String adultsLabel) { AdultsLabel = adultsLabel; }
    public boolean isReservationDetailsShowRoomAddress() { return ReservationDetailsShowRoomAddress; }
    public void setReservationDetailsShowRoomAddress(boolean reservationDetailsShowRoomAddress) { ReservationDetailsShowRoomAddress = reservationDetailsShowRoomAddress; }
    public boolean isShowMessageCenterButton() { return ShowMessageCenterButton; }
    public void setShowMessageCenterButton(boolean showMessageCenterButton) { ShowMessageCenterButton = showMessageCenterButton; }
    public String getSurveyUrl() { return SurveyUrl; }
    public void setSurveyUrl(String surveyUrl) { SurveyUrl = surveyUrl; }
    public boolean getForceUpdate() { return ForceUpdate; }
    public void setForceUpdate(boolean forceUpdate) { ForceUpdate = forceUpdate; }
    public String getForceUpdateMaxVersion() { return ForceUpdateMaxVersion; }
    public void setForceUpdateMaxVersion(String forceUpdateMaxVersion) { ForceUpdateMaxVersion = forceUpdateMaxVersion; }
    public boolean getHideMessageCenter() { return HideMessageCenter; }
    public void setHideMessageCenter(boolean hideMessageCenter) { HideMessageCenter = hideMessageCenter; }
    public String getDateFormat() { return DateFormat; }
    public void setDateFormat(String dateFormat) { DateFormat = dateFormat; }
    public String getWebviewTransitionConsoleMessage() { return WebviewTransitionConsoleMessage; }
    public void setWebviewTransitionConsoleMessage(String webviewTransitionConsoleMessage) { WebviewTransitionConsoleMessage = webviewTransitionConsoleMessage; }
    public boolean getUseCustomLoader() { return UseCustomLoader; }
    public void setUseCustomLoader(boolean UseCustomLoader) { this.UseCustomLoader = UseCustomLoader; }
    public boolean getHideForgotPassword() { return HideForgotPassword; }
    public void setHideForgotPassword(boolean hideForgotPassword) { HideForgotPassword = hideForgotPassword; }
    public String getForgotPasswordUrl() { return ForgotPasswordUrl; }
    public void setForgotPasswordUrl(String forgotPasswordUrl) { ForgotPasswordUrl = forgotPasswordUrl; }
    public String getRegisterUrl() { return RegisterUrl; }
    public void setRegisterUrl(String registerUrl) { RegisterUrl = registerUrl; }
    public SettingsScreenConfig getSettingsScreenConfig() { return SettingsScreenConfig; }
    public void setSettingsScreenConfig(SettingsScreenConfig settingsScreenConfig) { SettingsScreenConfig = settingsScreenConfig; }
    public List<String> getUrlAliases() { return UrlAliases; }
    public void setUrlAliases(List<String> urlAliases) { UrlAliases = urlAliases; }
    public boolean getGatedHotelSpecificContent() { return GatedHotelSpecificContent; }
    public void setGatedHotelSpecificContent(boolean gatedHotelSpecificContent) { GatedHotelSpecificContent = gatedHotelSpecificContent; }
    public boolean getHasGeofence() { return HasGeofence; }
    public void setHasGeofence(boolean hasGeofence) { HasGeofence = hasGeofence; }
    public boolean getPromptLoginOnLoad() { return PromptLoginOnLoad; }
    public void setPromptLoginOnLoad(boolean promptLoginOnLoad) { PromptLoginOnLoad = promptLoginOnLoad; }
    public boolean getMemberLoginUseEmail() { return MemberLoginUseEmail; }
    public void setMemberLoginUseEmail(boolean memberLoginUseEmail) { MemberLoginUseEmail = memberLoginUseEmail; }
    public List<Widget> getWidgets() { return Widgets; }
    public void setWidgets(List<Widget> widgets) { Widgets = widgets; }

    /**
     * Returns Widgets only when at least one widget was filtered to the home screen on a
     * successful fetch. In every other case it returns Unknown, including before the first fetch
     * and when the server sent no widgets.
     */
    public HomeScreenLayout HomeScreenLayout() {
        if (HomeScreenWidgets != null && !HomeScreenWidgets.isEmpty())
            return HomeScreenLayout.Widgets;

        return HomeScreenLayout.Unknown;
    }

    public String getMessageCenterLabel() { return MessageCenterLabel; }
    public void setMessageCenterLabel(String messageCenterLabel) { MessageCenterLabel = messageCenterLabel; }

    public boolean isHybridApp() { return HybridApp; }
    public void setHybridApp(boolean hybridApp) { HybridApp = hybridApp; }

    public String getMemberLoginResLookupLabel() { return MemberLoginResLookupLabel; }
    public void setMemberLoginResLookupLabel(String memberLoginResLookupLabel) { MemberLoginResLookupLabel = memberLoginResLookupLabel; }

    public int getWebViewLoadTimeout() { return WebViewLoadTimeout; }
    public void setWebViewLoadTimeout(int webViewLoadTimeout) { WebViewLoadTimeout = webViewLoadTimeout; }

    /**
     * Counts consecutive failed attempts. It is reset to zero on a successful response and when
     * the user taps Retry, and incremented once per failure in retrySingleAppConfig.
     */
    private int populateSingleAppConfigRetries = 0;

    /**
     * Created eagerly when the class loads, so getInstance never returns null. Every caller shares
     * this one object, and populateSingleAppConfig mutates it in place.
     */
    private static SingleAppConfig ourInstance = new SingleAppConfig();

    public static SingleAppConfig getInstance() {
        return ourInstance;
    }

    private SingleAppConfig() {
    }

    /**
     * Runs asynchronously: it returns right away, and the callback fires later, receiving an empty
     * Message, only after a successful response has been copied in. A failure leads to a retry or
     * to the error dialog instead. An exception thrown while starting the request is only logged;
     * it is not retried and the callback is not called.
     */
    public void populateSingleAppConfig(Context context, Handler.Callback callback) {

        final AppConfigAPI api = new AppConfigAPI(context);

        try {
            api.SingleAppConfig(new DefaultHttpCallback() {
                @Override
                public void onSuccess(ModelResult result) {

                    // A null object is handled the same as a network failure, so an empty body
                    // still uses up one of the retries.
                    SingleAppConfig singleAppConfig = ((SingleAppConfig) result.getObj());

                    if (singleAppConfig == null) {
                        retrySingleAppConfig(context, callback);
                        return;
                    }

                    // Reset before copying so that any later failure starts over with the full set
                    // of four retries.
                    populateSingleAppConfigRetries = 0;

                    // Each value is written straight onto the shared instance. Readers on other
                    // threads may see a mix of old and new values while this block runs.
                    HotelName = singleAppConfig.getHotelName();
                    UseMemberFeatures = singleAppConfig.getUseMemberFeatures();
                    AppColors = singleAppConfig.getAppColors();
                    HideHomeScreenLogo = singleAppConfig.getHideHomeScreenLogo();
                    AppLogoImagePath = singleAppConfig.getAppLogoImagePath();
                    AppPropertyInfoImagePath = singleAppConfig.getAppPropertyInfoImagePath();
                    AppToolbarLogoImagePath = singleAppConfig.getAppToolbarLogoImagePath();
                    AppLoginScreenLogoImagePath = singleAppConfig.getAppLoginScreenLogoImagePath();
                    RoomEngineLink = singleAppConfig.getRoomEngineLink();
                    GalleryImages = singleAppConfig.getGalleryImages();
                    ShowRating = singleAppConfig.getShowRating();
                    RatingLink = singleAppConfig.getRatingLink();
                    Rating = singleAppConfig.getRating();
                    RatingImageUrl = singleAppConfig.getRatingImageUrl();
                    RatingReviewsNumber = singleAppConfig.getRatingReviewsNumber();
                    ShowPrice = singleAppConfig.getShowPrice();
                    Price = singleAppConfig.getPrice();
                    Currency = singleAppConfig.getCurrency();
                    AllowHtmlInRoomDescriptions = singleAppConfig.getAllowHtmlInRoomDescriptions();
                    UseInAppMaps = singleAppConfig.getUseInAppMaps();
                    ScreenConfig = singleAppConfig.getScreenConfig();
                    Screens = singleAppConfig.getScreens();
                    UseAlphanumericConfirmationNumber = singleAppConfig.getUseAlphanumericConfirmationNumber();
                    HideReservationInfoMoneyFields = singleAppConfig.getHideReservationInfoMoneyFields();
                    HideMoneyFieldsReservationStatuses = singleAppConfig.getHideMoneyFieldsReservationStatuses();
                    AccessReservationText = singleAppConfig.getAccessReservationText();
                    AccessReservationErrorText = singleAppConfig.getAccessReservationErrorText();
                    ShowFolioCharges = singleAppConfig.getShowFolioCharges();
                    DontAutoProceed = singleAppConfig.getDontAutoProceed();
                    // This calls getDigitalKeyConfig on the response object, whose HotelName was
                    // just read. If the response carried no key config, it yields the one stored
                    // for that hotel, or a default, so the shared field is never null after a
                    // successful fetch.
                    DigitalKeyConfig = singleAppConfig.getDigitalKeyConfig();
                    HideRoomNumber = singleAppConfig.getHideRoomNumber();
                    ShowRoomNumberReservationStatuses = singleAppConfig.getShowRoomNumberReservationStatuses();
                    RestrictedReservationMessage = singleAppConfig.getRestrictedReservationMessage();
                    Countries = singleAppConfig.getCountries();
                    HideHomeFromSideMenu = singleAppConfig.getHideHomeFromSideMenu();
                    ShowPropertyContact = singleAppConfig.getShowPropertyContact();
                    ToolbarLogoDisplayPosition = singleAppConfig.getToolbarLogoDisplayPosition();
                    HideChildren = singleAppConfig.isHideChildren();
                    HideOthers = singleAppConfig.isHideOthers();
                    AdultsLabel = singleAppConfig.getAdultsLabel();
                    ReservationDetailsShowRoomAddress = singleAppConfig.isReservationDetailsShowRoomAddress();
                    ShowMessageCenterButton = singleAppConfig.isShowMessageCenterButton();
                    SurveyUrl = singleAppConfig.getSurveyUrl();
                    ForceUpdate = singleAppConfig.getForceUpdate();
                    ForceUpdateMaxVersion = singleAppConfig.getForceUpdateMaxVersion();
                    HideMessageCenter = singleAppConfig.getHideMessageCenter();
                    DateFormat = singleAppConfig.getDateFormat();
                    WebviewTransitionConsoleMessage = singleAppConfig.getWebviewTransitionConsoleMessage();
                    UseCustomLoader = singleAppConfig.getUseCustomLoader();
                    HideForgotPassword = singleAppConfig.getHideForgotPassword();
                    ForgotPasswordUrl = singleAppConfig.getForgotPasswordUrl();
                    RegisterUrl = singleAppConfig.getRegisterUrl();
                    SettingsScreenConfig = singleAppConfig.getSettingsScreenConfig();
                    UrlAliases = singleAppConfig.getUrlAliases();
                    GatedHotelSpecificContent = singleAppConfig.getGatedHotelSpecificContent();
                    HasGeofence = singleAppConfig.getHasGeofence();
                    PromptLoginOnLoad = singleAppConfig.getPromptLoginOnLoad();
                    MemberLoginUseEmail = singleAppConfig.getMemberLoginUseEmail();
                    Widgets = singleAppConfig.getWidgets();

                    // Keeps only widgets whose DisplayLocation is HomeScreen, preserving their
                    // order. For example, three widgets of which one is HomeScreen give a
                    // one-element list, which makes HomeScreenLayout() return Widgets.
                    if (Widgets != null && Widgets.size() > 0) {
                        HomeScreenWidgets = Widgets.stream()
                                .filter(w -> w.DisplayLocation() == WidgetDisplayLocation.HomeScreen)
                                .collect(Collectors.toList());
                    }

                    // These four fields are copied after the widget filtering, but they do not
                    // depend on it; the copy order here has no effect on the results.
                    MessageCenterLabel = singleAppConfig.getMessageCenterLabel();
                    HybridApp = singleAppConfig.isHybridApp();
                    MemberLoginResLookupLabel = singleAppConfig.getMemberLoginResLookupLabel();
                    WebViewLoadTimeout = singleAppConfig.getWebViewLoadTimeout();

                    // save DigitalKeyConfig data
                    saveDigitalKeyConfigPersistent(HotelName, DigitalKeyConfig, context);

                    // execute callback
                    callback.handleMessage(new Message());

                }

                @Override
                public void onFailure(int resultCode, String message) {
                    // Runs the base callback's own failure handling first, then schedules the
                    // retry.
                    super.onFailure(resultCode, message);
                    // A failed request and a null body both go through the same retry path, which
                    // shares the same counter.
                    retrySingleAppConfig(context, callback);
                }
            });
        } catch (Exception e) {
            Log.d("single config - get err", e.getMessage());
        }
    }

    /**
     * Returns black when the map has not been loaded, when the key is missing, or when the stored
     * value is empty. Otherwise it parses "#" plus the value: six hex digits are read as RGB, and
     * eight as alpha followed by RGB. Any other text makes Color.parseColor throw
     * IllegalArgumentException, which this method does not catch.
     */
    public int colorForKey(String key) {
        if (AppColors == null) return Color.BLACK;
        String colorValue = AppColors.get(key);
        if (colorValue == null || colorValue.isEmpty()) {
            return Color.BLACK;
        }
        return Color.parseColor("#" + colorValue);
    }

    /**
     * Unlike colorForKey, this returns "000000" only when the whole map is null. A missing key
     * returns null from Map.get, so callers need to handle a null string.
     */
    public String getColorValue(String key) {
        if (AppColors == null) return "000000";
        return AppColors.get(key);
    }

    /**
     * Skips the write when the config is null, which keeps any earlier stored value. The key is
     * built the same way as in getDigitalKeyConfig, so the next launch can read it back before a
     * fetch completes.
     */
    private void saveDigitalKeyConfigPersistent(String hotelName, DigitalKeyConfig digitalKeyConfig, Context context) {
        if (digitalKeyConfig != null) {
            String digitalKeyConfigKey = hotelName + "DIGITAL_KEY_CONFIG";
            Utils.saveSharePersistentObject(context, digitalKeyConfigKey, digitalKeyConfig);
        }
    }

    /**
     * The counter is incremented before it is checked. Failures one through four each trigger
     * another request; the fifth consecutive failure shows the dialog instead. That makes five
     * requests in total before the user sees an error. Each retry is issued right away from inside
     * the failure callback, with no delay.
     */
    private void retrySingleAppConfig(Context context, Handler.Callback callback) {
        populateSingleAppConfigRetries++;
        if (populateSingleAppConfigRetries <= 4) {
            populateSingleAppConfig(context, callback);
        } else {
            displayConfigAlert(context, callback);
            return;
        }
    }

    /**
     * The dialog is built on MainActivity.mainActivityInstance, but Close App casts the passed
     * context to MainActivity. The context given to populateSingleAppConfig must therefore be that
     * activity, or tapping Close App throws ClassCastException.
     */
    private void displayConfigAlert(Context context, Handler.Callback callback) {
        new AlertDialog.Builder(MainActivity.mainActivityInstance,
                android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Configuration Error")
                .setMessage("We're sorry, but there was an issue loading App configuration. Please check your Internet connection, close the App and try again, or tap \"Retry\" to attempt to load the App configuration again.")

                .setPositiveButton("RETRY", (dialog, which) -> {
                    // Cleared before the new attempt so that Retry gets a fresh set of four
                    // retries, not an immediate return of the dialog.
                    populateSingleAppConfigRetries = 0;
                    populateSingleAppConfig(context, callback);
                    // The fetch is asynchronous, so the dialog closes at once. If the new attempts
                    // also fail, retrySingleAppConfig shows a fresh dialog.
                    dialog.dismiss();
                })

                .setNegativeButton("CLOSE APP", (dialog, which) -> ((MainActivity) context).finish())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}
