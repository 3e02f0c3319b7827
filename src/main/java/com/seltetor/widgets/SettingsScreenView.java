/*
 * Builds the settings panel opened from the side menu. The constructor reads which fixed options
 * the settings config enables and creates a MenuItem for each. It then inflates the menu layout
 * and fills the button list for either the logged-in or the logged-out state. A row click either
 * logs out, first clearing the remembered member when switching account, or hides the menus and
 * navigates to the item. Logout sends a member-logout request and then refetches the screen
 * config; whether that refetch succeeds or fails, the list is reset to the logged-out rows and the
 * home screen starts.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.welcome.HomeFragment;
import com.seltetor.managers.CacheManager;
import com.seltetor.models.CallResult;
import com.seltetor.models.MenuItem;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.SettingsScreenConfig;
import com.seltetor.sdk.AppConfigAPI;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.SharePersistent;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

import java.util.HashMap;
import java.util.Map;

public class SettingsScreenView extends LinearLayout {

    /**
     * Container that loginLayout and logoutLayout empty and refill with setting rows.
     */
    private LinearLayout localButtons;
    private MainActivity mainActivity;
    private LinearLayout aboutAppHolder;
    private ImageView poweredByGuestDesk;
    /**
     * Keys into fixedItems; an entry exists only when its matching has* flag, and for logout and
     * switch account also member features, allowed it.
     */
    private static final String SETTINGS_FORGOT_PASSWORD = "ForgotPassword";
    private static final String SETTINGS_SWITCH_ACCOUNT = "SwitchAccount";
    private static final String SETTINGS_LOGOUT = "Logout";
    private static final String SETTINGS_NOTIFICATION = "Notification";
    /**
     * All flags default to false, so with no settings config no optional row appears and the about
     * section is hidden.
     */
    private boolean hasPushMessageSwitch = false;
    private boolean hasAboutApp = false;
    private boolean hasLogout = false;
    private boolean hasForgotPassword = false;
    private boolean hasSwitchAccount = false;
    private Map<String, MenuItem> fixedItems;

    public SettingsScreenView(Context context) {
        super(context);
        SettingsScreenConfig settingsScreenConfig = SingleAppConfig.getInstance().getSettingsScreenConfig();
        if(settingsScreenConfig != null) {
            hasPushMessageSwitch = settingsScreenConfig.getShowPushMessageSwitch();
            hasAboutApp = settingsScreenConfig.getShowAboutThisApp();
            hasLogout = settingsScreenConfig.getShowLogout();
            hasForgotPassword = settingsScreenConfig.getShowForgotPassword();
            // Switch account is offered only when the config asks for it and the activity instance
            // reports biometric authentication.
            hasSwitchAccount = settingsScreenConfig.getShowSwitchAccount() && Utils.hasBiometricAuthentication(MainActivity.mainActivityInstance);
        }
        // initFixedItems must run before init, because init calls switchLogin or logoutLayout,
        // which read fixedItems.
        initFixedItems(context);
        init(context);
    }

    /**
     * Each MenuItem is built once here. The layout methods add rows under the same checks, so
     * fixedItems.get never yields null for a row being added.
     */
    private void initFixedItems(Context context){
        fixedItems = new HashMap<>();
        if(SingleAppConfig.getInstance().getUseMemberFeatures()){
            if(hasLogout){
                fixedItems.put(SETTINGS_LOGOUT, new MenuItem(context.getString(R.string.setting_items_logout_icon), context.getString(R.string.setting_items_logout), "/member-logout"));
            }
            if(hasSwitchAccount){
                fixedItems.put(SETTINGS_SWITCH_ACCOUNT, new MenuItem("&#xe2fc;", "Switch Member", "/member-switch-account"));
            }
        }
        if(hasForgotPassword) {
            // A null or zero-length configured URL falls back to the relative "/forgot-password"
            // target.
            String forgotPasswordLink = SingleAppConfig.getInstance().getForgotPasswordUrl() != null && SingleAppConfig.getInstance().getForgotPasswordUrl().length() > 0 ? SingleAppConfig.getInstance().getForgotPasswordUrl() : "/forgot-password";
            fixedItems.put(SETTINGS_FORGOT_PASSWORD, new MenuItem("&#xe023;", "Reset Password", forgotPasswordLink));
        }
        if(hasPushMessageSwitch){
            fixedItems.put(SETTINGS_NOTIFICATION, new MenuItem(context.getString(R.string.setting_items_notification_icon), context.getString(R.string.setting_items_notification), "/push-notifications"));
        }
    }

    private void init(Context context) {
        // The context must be a MainActivity; any other context throws ClassCastException here.
        mainActivity = (MainActivity) context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.widget_sliding_menu, this, true);

        localButtons = (LinearLayout) view.findViewById(R.id.local_buttons);

        LinearLayout homeButton = (LinearLayout) view.findViewById(R.id.home_button);
        // This panel hides the home button and shows a back button that returns to the sliding
        // menu.
        homeButton.setVisibility(View.GONE);
        LinearLayout backButton = (LinearLayout) view.findViewById(R.id.back_button);
        backButton.setVisibility(View.VISIBLE);
        TextView backChevron = (TextView) view.findViewById(R.id.back_button_icon_view);
        backChevron.setTextColor(SingleAppConfig.getInstance().colorForKey("side_nav_icons"));
        TextView backButtonLabelView = (TextView) view.findViewById(R.id.back_button_label_view);
        backButtonLabelView.setTextColor(SingleAppConfig.getInstance().colorForKey("side_nav_labels"));
        aboutAppHolder = (LinearLayout)view.findViewById(R.id.about_app_holder);

        TextView infoIcon = (TextView) view.findViewById(R.id.setting_info_code_view);
        infoIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("side_nav_icons"));

        Button aboutApp = (Button) view.findViewById(R.id.about_app);
        TextView appVersion = (TextView) view.findViewById(R.id.app_version);
        poweredByGuestDesk = (ImageView) view.findViewById(R.id.side_nav_logo);
        view.findViewById(R.id.widget_sliding_menu_view_1).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("sliding_menu_separator"));
        view.findViewById(R.id.widget_sliding_menu_view_2).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("sliding_menu_separator"));
        ((RelativeLayout)view.findViewById(R.id.sliding_menu_layout)).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("side_nav_background"));

        // The first row set depends on whether a member is logged in; logoutLayout(false) also
        // puts the activity into its logged-out layout without starting the home screen.
        if (Utils.isMemberLogin(context)) {
            switchLogin();
        } else {
            logoutLayout(false);
        }

        backButton.setOnClickListener(v -> {
            mainActivity.showSlidingMenu();
            mainActivity.hideSettingsScreenMenu();
        });

        View.OnClickListener websiteClicked = v -> Utils.goToWebsite(getContext(), "http://www.app-vendor.example");

        infoIcon.setOnClickListener(websiteClicked);

        // Clears cached data, closes the side menu and starts a fresh home fragment.
        aboutApp.setOnClickListener(v -> {
            CacheManager.clearCache(getContext());
            mainActivity.hideSlidingMenu();
            mainActivity.startFragment(new HomeFragment(), "Home", null, null, null);
        });

        // The localized prefix and the version name are joined directly, with no separator added
        // here.
        String text = context.getString(R.string.app_version) + Utils.getAppVersionName(context);
        appVersion.setText(text);

        poweredByGuestDesk.setOnClickListener(websiteClicked);

        // Disabling about-this-app hides both the about section and the logo.
        if(!hasAboutApp){
            aboutAppHolder.setVisibility(GONE);
            poweredByGuestDesk.setVisibility(GONE);
        }
    }

    /**
     * Builds one row: the "/push-notifications" target gets a NotificationSwitch, and every other
     * item gets a plain SettingItemView. The icon string is parsed as HTML so that entity text
     * renders as a glyph.
     */
    private SettingItemView getSettingItem(MenuItem menu){
        SettingItemView item;
        if ("/push-notifications".equals(menu.getLinkTarget())) {
            item = new NotificationSwitch(getContext());

        } else {
            item = new SettingItemView(getContext());
        }
        item.setIcon(Html.fromHtml(menu.getIcon()));
        item.setLabel(menu.getLabel());
        item.setOnClickListener(new SettingItemOnClickListener(menu));
        // A '#' is prepended to the configured value before parsing; a null or empty value keeps
        // the layout's default label color.
        String labelColor = SingleAppConfig.getInstance().getColorValue("side_nav_labels");
        if(labelColor != null && !labelColor.isEmpty()){
            item.setLabelColor("#"+labelColor);
        }
        return item;
    }

    public void switchLogin(){
        loginLayout();
    }

    private void loginLayout() {
        SharePersistent persistent = SharePersistent.getInstance();
        SingleAppConfig singleAppConfig = SingleAppConfig.getInstance();
        // Old rows are removed first so repeated calls don't duplicate them.
        if(localButtons.getChildCount() > 0){
            localButtons.removeAllViews();
        }
        // Rows appear in this order: logout, switch account, forgot password, notifications, each
        // only if enabled.
        if(singleAppConfig.getUseMemberFeatures()) {
            if(hasLogout) {
                localButtons.addView(this.getSettingItem(fixedItems.get(SETTINGS_LOGOUT)));
            }
            if(hasSwitchAccount){
                localButtons.addView(this.getSettingItem(fixedItems.get(SETTINGS_SWITCH_ACCOUNT)));
            }
        }
        addForgotPasswordItem();
        addPushNotificationSwitch();
    }

    class SettingItemOnClickListener implements OnClickListener {

        private MenuItem menuItem;
        public SettingItemOnClickListener(MenuItem menuItem) {
            this.menuItem = menuItem;
        }

        @Override
        public void onClick(View v) {
            SharePersistent persistent = SharePersistent.getInstance();
            // The link target picks the action. Logout logs out directly. Switch account blanks
            // the stored last-logged-in member reference and then logs out. Any other target hides
            // the menus and navigates.
            if ("/member-logout".equals(menuItem.getLinkTarget())) {
                logout();
            } else if ("/member-switch-account".equals(menuItem.getLinkTarget())){
                persistent.put(MainActivity.mainActivityInstance, "LAST_LOGGED_IN_MEMBER_REFERENCE", "");
                logout();
            } else {
                hideMenus();
                mainActivity.navigate(menuItem);
            }
        }
    }

    /**
     * The progress dialog is shown after the request is started; the success-callback branches
     * below close it if it is still showing.
     */
    private void logout(){
        Utils.memberLogout(new DefaultHttpCallback(){
            @Override
            public void onSuccess(ModelResult result){
                CallResult obj = (CallResult) result.getObj();
                if(obj != null && obj.isSuccess()){
                    // Member data is cleared only after the server reports success; then the
                    // screen config is reloaded for the logged-out state.
                    Utils.clearMember(getContext());
                    DefaultHttpCallback callback = new DefaultHttpCallback() {
                        @Override
                        public void onSuccess(ModelResult result) {
                            // A returned config is stored first, and logout completes whether or
                            // not the reload succeeds.
                            ScreenConfig obj = (ScreenConfig) result.getObj();
                            if (obj != null) {
                                SingleAppConfig.getInstance().setScreenConfig(obj);
                            }
                            processMemberLogout();
                        }

                        @Override
                        public void onFailure(int statusCode, String error) {
                            processMemberLogout();
                        }
                    };
                    AppConfigAPI accountAPI = new AppConfigAPI(MainActivity.mainActivityInstance);
                    accountAPI.screenConfig(callback);
                }else{
                    if(Progresser.isProgressDialogShowing()){
                        Progresser.close();
                    }
                    // On failure the member stays logged in and a dialog shows the server message,
                    // or no message when the result object is null.
                    Prompt.showDialog(getContext(), getContext().getString(R.string.prompt_failed), obj != null ? obj.getMessage() : null);
                }
            }
        }, getContext());
        Progresser.show(MainActivity.mainActivityInstance);
    }

    /**
     * Final logout step: it resets the rows and goes home, clears the activity's messages, then
     * dismisses the progress dialog.
     */
    private void processMemberLogout(){
        switchLogout(true);
        mainActivity.clearMessages();
        if(Progresser.isProgressDialogShowing()){
            Progresser.close();
        }
    }

    /**
     * Hides both menus, applies the logged-out layout, then restores the activity's tab menu.
     */
    public void switchLogout(boolean goHome){
        hideMenus();
        logoutLayout(goHome);
        mainActivity.setTabMenu(true);
    }

    /**
     * The logged-out state keeps only the forgot-password and notification rows; passing goHome as
     * true also starts a new home fragment.
     */
    public void logoutLayout(boolean goHome) {
        if(localButtons.getChildCount() > 0){
            localButtons.removeAllViews();
        }
        addForgotPasswordItem();
        addPushNotificationSwitch();
        mainActivity.hideSettingsScreenMenu();
        mainActivity.logoutLayout(goHome);
        if(goHome) {
            mainActivity.startFragment(new HomeFragment(), "Home", null, null, null);
        }
    }

    private void addForgotPasswordItem(){
        if(hasForgotPassword){
            localButtons.addView(this.getSettingItem(fixedItems.get(SETTINGS_FORGOT_PASSWORD)));
        }
    }

    private void addPushNotificationSwitch(){
        if(hasPushMessageSwitch) {
            localButtons.addView(this.getSettingItem(fixedItems.get(SETTINGS_NOTIFICATION)));
        }
    }

    /**
     * Closes both the sliding menu and this settings panel.
     */
    private void hideMenus(){
        mainActivity.hideSlidingMenu();
        mainActivity.hideSettingsScreenMenu();
    }
}
