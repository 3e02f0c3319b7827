/*
 * Builds the app's slide-out side menu: it inflates a layout, tints it with configured colors and
 * fills two button containers. The local container holds fixed items such as Settings, message
 * center, login or register, profile, logout, switch member and change reservation, and it is
 * rebuilt whenever the member login state changes. The other container is filled asynchronously
 * from a cached settings-items API call, followed by an optional notification switch. Every row is
 * built by getSettingItem and routed through SettingItemOnClickListener, which handles member,
 * settings and reservation targets itself and passes any other item to the activity's navigate.
 * Logout chains a member-logout call, a screen-config refresh and a layout rebuild while a
 * progress dialog shows.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.member.MemberRegisterFragment;
import com.seltetor.fragments.multi.MultiHomeFragment;
import com.seltetor.fragments.reservations.ReservationFragment;
import com.seltetor.fragments.welcome.HomeFragment;
import com.seltetor.fragments.welcome.LoginFragment;
import com.seltetor.managers.CacheManager;
import com.seltetor.managers.MessageManager;
import com.seltetor.models.CallResult;
import com.seltetor.models.MenuItem;
import com.seltetor.models.Message;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.SettingsScreenConfig;
import com.seltetor.sdk.AppComponentsAPI;
import com.seltetor.sdk.AppConfigAPI;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.SharePersistent;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.dialogs.Progresser;
import com.seltetor.widgets.dialogs.Prompt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Must be constructed with a MainActivity context, because init casts the context to that type and
 * would throw ClassCastException for any other.
 */
public class SlidingView extends LinearLayout {
    /**
     * Keys into fixedItems rather than visible text; SETTINGS is the exception, since it also
     * serves as that item's label.
     */
    private static final String REGISTER = "Register";
    private static final String LOGIN = "Login";
    private static final String LOGOUT = "Logout";
    private static final String SWITCH_ACCOUNT = "SwitchAccount";
    private static final String CHANGE_RESERVATION = "ChangeReservation";
    private static final String MEMBER_PORTAL_LINK = "Profile";
    private static final String SETTINGS = "Settings";

    /**
     * switchReservationLookupLogout finds rows to remove by comparing their label text to this
     * value, ignoring case, so it must match the label given to the change-reservation item.
     */
    private static final String CHANGE_RESERVATION_LABEL = "Change Reservation";

    /**
     * buttons receives the items fetched by renderSettingItems; localButtons receives the fixed
     * items rebuilt by loginLayout and logoutLayout.
     */
    private LinearLayout buttons;
    private LinearLayout localButtons;
    private LinearLayout aboutAppHolder;
    private ImageView poweredByGuestDesk;
    private ScrollView scrollView;

    private MainActivity mainActivity;
    private List<MenuItem> settingItems;
    /**
     * Each lookup in this class is guarded by the same condition that was used when the entry was
     * put, so every key read is present; the profile entry is added later, at login.
     */
    private Map<String, MenuItem> fixedItems;

    /**
     * Also fixedItems keys; the message center entry is always put, and the notification entry is
     * always put as well.
     */
    private static final String MESSAGE_CENTER = "Message Center";
    private static final String NOTIFICATION = "Notification";

    /**
     * These flags stay false when no settings screen config exists, which hides logout, switch
     * member, notification and the about section.
     */
    private boolean hasPushMessageSwitch = false;
    private boolean hasAboutApp = false;
    private boolean hasLogout = false;
    private boolean hasSwitchAccount = false;

    /**
     * Changed only through setRegistrationDisplay; it defaults to false, so the Register row stays
     * hidden until that method is called.
     */
    private boolean displayRegistration;
    private boolean settingsScreenActive = false;

    /**
     * The flags are read before initFixedItems and init run, because both of those methods depend
     * on them.
     */
    public SlidingView(Context context) {
        super(context);

        SettingsScreenConfig settingsScreenConfig = SingleAppConfig.getInstance().getSettingsScreenConfig();
        if (settingsScreenConfig != null) {
            settingsScreenActive = settingsScreenConfig.isActive();
            // When the settings screen is active, each flag is the negation of its show option, so
            // a show option of true removes that item from this menu. For example, active with
            // show-logout true gives hasLogout false. When the screen is inactive, the flag is
            // always true.
            hasPushMessageSwitch = settingsScreenActive ? !settingsScreenConfig.getShowPushMessageSwitch() : true;
            hasAboutApp = settingsScreenActive ? !settingsScreenConfig.getShowAboutThisApp() : true;
            hasLogout = settingsScreenActive ? !settingsScreenConfig.getShowLogout() : true;
            // Switch Member also requires biometric authentication to be available on the activity
            // instance.
            hasSwitchAccount = (settingsScreenActive ? !settingsScreenConfig.getShowSwitchAccount() : true)
                    && Utils.hasBiometricAuthentication(MainActivity.mainActivityInstance);
        }

        initFixedItems(context);

        init(context);
    }

    /**
     * Member entries are put only when member features are on, change reservation only in hybrid
     * apps, and Settings only when the settings screen is active.
     */
    private void initFixedItems(Context context) {
        fixedItems = new HashMap<>();

        SingleAppConfig cfg = SingleAppConfig.getInstance();
        SharePersistent.getInstance();

        if (cfg.getUseMemberFeatures()) {
            fixedItems.put(REGISTER, new MenuItem(context.getString(R.string.setting_items_register_icon), context.getString(R.string.setting_items_register), "/register-now"));
            fixedItems.put(LOGIN, new MenuItem(context.getString(R.string.setting_items_login_icon), context.getString(R.string.setting_items_login), "/member-login"));
            fixedItems.put(LOGOUT, new MenuItem(context.getString(R.string.setting_items_logout_icon), context.getString(R.string.setting_items_logout), "/member-logout"));
            if (hasSwitchAccount) {
                fixedItems.put(SWITCH_ACCOUNT, new MenuItem("&#xe2fc;", "Switch Member", "/member-switch-account"));
            }
        }

        if (SingleAppConfig.getInstance().isHybridApp()) {
            fixedItems.put(CHANGE_RESERVATION, new MenuItem("&#xe00e;", CHANGE_RESERVATION_LABEL, "/reservation-lookup-change"));
        }

        /**Add "Message Center".*/
        fixedItems.put(MESSAGE_CENTER,new MenuItem(context.getString(R.string.message_center_icon),Utils.getMessageCenterLabel(),"/message-center"));
        fixedItems.put(NOTIFICATION,new MenuItem(context.getString(R.string.setting_items_notification_icon), context.getString(R.string.setting_items_notification), "/push-notifications"));

        if (settingsScreenActive) {
           fixedItems.put(SETTINGS, new MenuItem("&#xe312;", SETTINGS, "/settings"));
        }
    }

    /**
     * Reads colors by key from the shared config. The member-state rows are built synchronously
     * here, while the remote rows arrive later through renderSettingItems.
     */
    private void init(Context context) {
        mainActivity = (MainActivity) context;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing attachToRoot as true makes this LinearLayout the parent, so the lookups that
        // follow search the inflated tree beneath it.
        View view = inflater.inflate(R.layout.widget_sliding_menu, this, true);

        localButtons = view.findViewById(R.id.local_buttons);
        buttons = view.findViewById(R.id.buttons);
    
        LinearLayout homeButton = view.findViewById(R.id.home_button);
        TextView homeButtonIconView = view.findViewById(R.id.home_button_icon_view);
        homeButtonIconView.setTextColor(SingleAppConfig.getInstance().colorForKey("side_nav_icons"));
        TextView homeButtonLabelView = view.findViewById(R.id.home_button_label_view);
        homeButtonLabelView.setTextColor(SingleAppConfig.getInstance().colorForKey("side_nav_labels"));
        aboutAppHolder = view.findViewById(R.id.about_app_holder);

        TextView settingInfoCodeView = view.findViewById(R.id.setting_info_code_view);
        settingInfoCodeView.setTextColor(SingleAppConfig.getInstance().colorForKey("side_nav_icons"));
        Button aboutApp = view.findViewById(R.id.about_app);
        TextView appVersion = view.findViewById(R.id.app_version);
        poweredByGuestDesk = view.findViewById(R.id.side_nav_logo);

        view.findViewById(R.id.widget_sliding_menu_view_1).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("sliding_menu_separator"));
        view.findViewById(R.id.widget_sliding_menu_view_2).setBackgroundColor(SingleAppConfig.getInstance().colorForKey("sliding_menu_separator"));

        RelativeLayout contentView = view.findViewById(R.id.sliding_menu_layout);
        contentView.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("side_nav_background"));

        scrollView = view.findViewById(R.id.sliding_menu_scrollView);

        // Chooses the local rows for the current member state before the remote list has loaded.
        if (Utils.isMemberLogin(context)) {
            switchLogin();
        } else {
            logoutLayout(false);
        }

        final Context contextRef = context;
        // The Handler uses the constructing thread's looper. After 1500 ms it appends or removes
        // the change-reservation row, which runs after the login or logout layout above has
        // already populated localButtons.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (SingleAppConfig.getInstance().isHybridApp() && Utils.isReservationLookupLogin(contextRef)) {
                switchReservationLookupLogin();
            } else {
                switchReservationLookupLogout();
            }
        }, 1500);

        this.renderSettingItems();

        homeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.hideSlidingMenu();

                // getProperty returns null for a missing key, so this line requires the key to be
                // present. Only the text true, in any letter case, opens the multi-property home;
                // any other value clears back to the root.
                String isMultiPropertyApp = Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase();

                if (isMultiPropertyApp.equals("true")) {
                    ((MainActivity) getContext()).startFragment(new MultiHomeFragment(), "Multi Home", null, null, "multi");
                } else {
                    mainActivity.clearTop();
                }
            }
        });

        // The click listener is still attached when the row is hidden; only its visibility
        // changes.
        if (SingleAppConfig.getInstance().getHideHomeFromSideMenu()) {
            homeButton.setVisibility(GONE);
        }

        final OnClickListener goToWebsite = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.goToWebsite(getContext(), "http://www.appvendor.example");
            }
        };

        // The info view and the side-nav logo share one listener instance.
        settingInfoCodeView.setOnClickListener(goToWebsite);

        // Clears cached data first, then closes the menu and opens a fresh HomeFragment.
        aboutApp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CacheManager.clearCache(getContext());
                mainActivity.hideSlidingMenu();
                mainActivity.startFragment(new HomeFragment(), "Home", null, null, null);
            }
        });

        // The label resource is followed directly by the version name, and no separator is
        // inserted here.
        appVersion.setText(context.getString(R.string.app_version) + Utils.getAppVersionName(context));
        poweredByGuestDesk.setOnClickListener(goToWebsite);

        // The logo is hidden together with the about section; checkScrollViewOverlap then returns
        // 0, because it checks the same flag.
        if (!hasAboutApp) {
            aboutAppHolder.setVisibility(View.GONE);
            poweredByGuestDesk.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the local rows immediately so that the Register row reflects the new flag; the flag
     * only affects the logged-out layout.
     */
    public void setRegistrationDisplay(boolean displayRegistration) {
        this.displayRegistration = displayRegistration;
        if (Utils.isMemberLogin(mainActivity)) {
            switchLogin();
        } else {
            logoutLayout(false);
        }
    }

    /**
     * Row order is Settings, message center, profile, logout, then switch member.
     */
    private void loginLayout() {
        SharePersistent sp = SharePersistent.getInstance();
        SingleAppConfig cfg = SingleAppConfig.getInstance();

        // Clearing first prevents duplicate rows on repeated calls. It also drops any
        // change-reservation row, which only switchReservationLookupLogin adds back.
        if (localButtons.getChildCount() > 0) {
            localButtons.removeAllViews();
        }

        addSettingsScreenItem();

        if (!SingleAppConfig.getInstance().getHideMessageCenter())
            localButtons.addView(getSettingItem(fixedItems.get(MESSAGE_CENTER)));

        if (cfg.getUseMemberFeatures()) {

            // The profile entry is rebuilt at every login from the stored portal link, so its
            // target equals the value the click listener compares against. When the stored link is
            // empty, the row is skipped.
            if (sp.get(getContext(), "MEMBER_PORTAL_LINK").length() > 0) {
                fixedItems.put(MEMBER_PORTAL_LINK, new MenuItem("&#xe312;", mainActivity.getString(R.string.setting_items_member_profile), sp.get(mainActivity, "MEMBER_PORTAL_LINK")));
                localButtons.addView(getSettingItem(fixedItems.get(MEMBER_PORTAL_LINK)));
            }

            if (hasLogout) {
                localButtons.addView(getSettingItem(fixedItems.get(LOGOUT)));
            }

            if (hasSwitchAccount) {
                localButtons.addView(getSettingItem(fixedItems.get(SWITCH_ACCOUNT)));
            }
        }
    }

    /**
     * Appends after the existing rows without clearing, so the change-reservation row lands at the
     * end of the local list.
     */
    private void reservationLookupLoginLayout() {
        localButtons.addView(getSettingItem(fixedItems.get(CHANGE_RESERVATION)));
    }

    /**
     * When fromLogout is true, the method also opens Home. init and setRegistrationDisplay pass
     * false so that only the rows are rebuilt.
     */
    public void logoutLayout(boolean fromLogout) {
        SingleAppConfig cfg = SingleAppConfig.getInstance();

        if (localButtons.getChildCount() > 0) {
            localButtons.removeAllViews();
        }

        addSettingsScreenItem();

        if (!SingleAppConfig.getInstance().getHideMessageCenter())
            localButtons.addView(getSettingItem(fixedItems.get(MESSAGE_CENTER)));


        // Register appears only when member features are on and displayRegistration has been set
        // to true.
        if (cfg.getUseMemberFeatures()) {
            localButtons.addView(getSettingItem(fixedItems.get(LOGIN)));
            if (displayRegistration) {
                localButtons.addView(getSettingItem(fixedItems.get(REGISTER)));
            }
        }

        if (fromLogout)
            mainActivity.startFragment(new HomeFragment(), "Home", null, null, null);
    }

    /**
     * Add settings navigator items to side menu.
     */
    public void renderSettingItems() {
        AppComponentsAPI api = new AppComponentsAPI(getContext());
        api.settingsItemsWithCache(true, new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult rs) {
                // The result list is cast without a check. A null list leaves the existing rows
                // untouched, but the notification row below is still appended.
                settingItems = (List<MenuItem>) rs.getList();

                if (settingItems != null) {
                    // Clears before re-adding so that a repeated render replaces the rows instead
                    // of stacking them.
                    if (buttons.getChildCount() > 0) {
                        buttons.removeAllViews();
                    }

                    // Counts only the items that pass Utils.filterItem, which are the rows
                    // actually added.
                    int itemIndex = 0;
                    for (MenuItem item : settingItems) {
                        if (Utils.filterItem(item, mainActivity)) {
                            buttons.addView(getSettingItem(item));
                            itemIndex++;
                        }
                    }
                    // When more than six rows show and the content is taller than 600 px, the
                    // scroll view is shrunk by the overlap plus 50. For example, content of 900
                    // with an overlap of 400 gives a height of 450. getHeight is the last laid-out
                    // height, so content that has not been laid out yet reads 0 and the resize is
                    // skipped.
                    if (itemIndex > 6) {
                        View child = scrollView.getChildAt(0);
                        if (child != null) {
                            int scollViewHeight = child.getHeight();
                            if (scollViewHeight > 600) {
                                int viewOverlap = checkScrollViewOverlap();
                                if (viewOverlap > 0) {
                                    // The fresh RelativeLayout params carry no positioning rules,
                                    // so only the width and height are set here.
                                    scrollView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (scollViewHeight - viewOverlap - 50)));
                                }
                            }
                        }
                    }
                }
                // The notification switch always goes after the remote rows, in the buttons
                // container rather than the local one.
                if (hasPushMessageSwitch) {
                    buttons.addView(getSettingItem(fixedItems.get(NOTIFICATION)));
                }
            }
        });
    }

    /**
     * Starts the logout request and then shows the progress dialog; the success handlers below
     * close the dialog if it is still showing.
     */
    public void logout() {
        DefaultHttpCallback callback = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult rs) {
                CallResult resultObj = (CallResult)rs.getObj();
                // Member data is cleared only after a confirmed success, and then the screen
                // config is fetched again. processMemberLogout runs whether that fetch succeeds or
                // fails, and a null or failed result keeps the old config.
                if (resultObj!=null&&resultObj.isSuccess()){
                    Utils.clearMember(getContext());
                    DefaultHttpCallback cfgCallback = new DefaultHttpCallback() {
                        @Override
                        public void onSuccess(ModelResult rs) {
                            ScreenConfig config = (ScreenConfig) rs.getObj();
                            if (config != null) {
                                SingleAppConfig.getInstance().setScreenConfig(config);
                            }

                            processMemberLogout();
                        }

                        @Override
                        public void onFailure(int code, String err) {
                            processMemberLogout();
                        }
                    };

                    AppConfigAPI api = new AppConfigAPI(MainActivity.mainActivityInstance);
                    api.screenConfig(cfgCallback);
                } else {
                    if (Progresser.isProgressDialogShowing()) {
                        Progresser.close();
                    }
                    // Shows the server's message, or an empty message when no result object came
                    // back.
                    Prompt.showDialog(getContext(), getContext().getString(R.string.prompt_failed), resultObj != null ? resultObj.getMessage() : "");
                }
            }
        };

        Utils.memberLogout(callback, getContext());
        Progresser.show(MainActivity.mainActivityInstance);
    }

    /**
     * Rebuilds the logged-out rows and opens Home by passing true, clears the activity's messages,
     * then closes the progress dialog.
     */
    private void processMemberLogout() {
        switchLogout(true);
        mainActivity.clearMessages();
        if (Progresser.isProgressDialogShowing()) {
            Progresser.close();
        }
    }

    /**
     * Beyond logoutLayout, this method also calls setTabMenu(true) on the activity.
     */
    public void switchLogout(boolean fromLogout) {
        logoutLayout(fromLogout);
        mainActivity.setTabMenu(true);
    }

    public void switchLogin() {
        loginLayout();
    }

    public void switchReservationLookupLogin() {
        reservationLookupLoginLayout();
    }

    /**
     * Matches rows by their visible label text rather than by item, and only inspects rows that
     * are SettingItemView instances.
     */
    public void switchReservationLookupLogout() {
        int localBtnCount = localButtons.getChildCount();
        for (int i = 0; i < localBtnCount; i++) {
            View view = localButtons.getChildAt(i);
            if (view instanceof SettingItemView) {
                SettingItemView itemView = (SettingItemView) view;
                if (itemView.label != null && itemView.label.getText() != null
                        && itemView.label.getText().toString().equalsIgnoreCase(CHANGE_RESERVATION_LABEL)
                ){
                    localButtons.removeViewAt(i);
                }
            }
        }
    }

    /**
     * The push-notification target gets a NotificationSwitch, and every other item gets a plain
     * row. The icon string is parsed as HTML, so entity text renders as a character.
     */
    private SettingItemView getSettingItem(MenuItem item) {
        SettingItemView settingItem;

        if ("/push-notifications".equals(item.getLinkTarget())) {
            settingItem = new NotificationSwitch(getContext());
        } else {
            settingItem = new SettingItemView(getContext());
        }

        settingItem.setIcon(Html.fromHtml(item.getIcon()));
        settingItem.setLabel(item.getLabel());
        settingItem.setOnClickListener(new SettingItemOnClickListener(item));

        // Item colors are applied only when they start with #. Otherwise the icon keeps its
        // default color and the label falls back to the configured side_nav_labels value with #
        // prefixed, so a stored 123456 becomes #123456.
        if (item.getIconColor() != null && item.getIconColor().startsWith("#")) {
            settingItem.setIconColor(item.getIconColor());
        }
        if (item.getLabelColor() != null && item.getLabelColor().startsWith("#")) {
            settingItem.setLabelColor(item.getLabelColor());
        } else {
            String defaultColor = SingleAppConfig.getInstance().getColorValue("side_nav_labels");
            if (defaultColor != null && !defaultColor.isEmpty()) {
                settingItem.setLabelColor("#" + defaultColor);
            }
        }
        // The message-center row shows an alert marker when at least one message is unread, and
        // the loop stops at the first unread message.
        if("/message-center".equals(item.getLinkTarget()) && MessageManager.getManager().getMessages()!=null && MessageManager.getManager().getMessages().size()>0){
            for (int i=0; i<MessageManager.getManager().getMessages().size();i++){
                Message message=(Message) MessageManager.getManager().getMessages().get(i);
                if(!message.getIsRead()){
                    settingItem.setDisplayAlert(true);
                    break;
                }
            }
        }
        return settingItem;
    }

    /**
     * Requires a fragment tagged Home to exist in the fragment manager and to be a HomeFragment,
     * because the result is cast and used directly.
     */
    private void goToMemberPortal() {
        HomeFragment homeFragment = (HomeFragment) mainActivity.getSupportFragmentManager().findFragmentByTag("Home");
        homeFragment.goToMemberPortal();
    }

    /**
     * Dispatches by link target in a fixed order where the first match wins, so the portal-link
     * test runs before the /settings and later checks. Unmatched items go to the activity's
     * navigate.
     */
    class SettingItemOnClickListener implements OnClickListener {
        private MenuItem menuItem;

        public SettingItemOnClickListener(MenuItem menuItem) {
            this.menuItem = menuItem;
        }

        @Override
        public void onClick(View v) {
            SharePersistent sp = SharePersistent.getInstance();
            mainActivity.hideSlidingMenu();
            if ("/member-login".equals(menuItem.getLinkTarget())) {
                mainActivity.hideSlidingMenu();
                mainActivity.startFragment(new LoginFragment(), "Login", menuItem, null, null);
            } else if ("/register-now".equals(menuItem.getLinkTarget())) {
                mainActivity.hideSlidingMenu();
                if (SingleAppConfig.getInstance().getRegisterUrl() != null && SingleAppConfig.getInstance().getRegisterUrl().length() > 0) {
                    mainActivity.startFragment(new CustomPageLinkFragment(2), "Custom-From Link",  menuItem, null, null);
                } else {
                    mainActivity.startFragment(new MemberRegisterFragment(), "Member Register", null, null, null);
                }
            } else if ("/member-logout".equals(menuItem.getLinkTarget())) {
                logout();
            } else if (sp.get(mainActivity, "MEMBER_PORTAL_LINK").length() > 0 && menuItem.getLinkTarget().equals(sp.get(mainActivity, "MEMBER_PORTAL_LINK"))) {
                 goToMemberPortal();
            } else if("/settings".equals(menuItem.getLinkTarget())) {
                mainActivity.openSettingsScreenMenu();
            } else if ("/member-switch-account".equals(menuItem.getLinkTarget())) {
                // Empties the stored last-member reference, then runs the same logout flow as the
                // logout row.
                sp.put(MainActivity.mainActivityInstance, "LAST_LOGGED_IN_MEMBER_REFERENCE", "");
                logout();
            } else if ("/reservation-lookup-change".equals(menuItem.getLinkTarget())) {
                // Clears the lookup, then opens reservations with a new item targeting
                // /reservations; this local menuItem shadows the field.
                Utils.clearReservationLookup(mainActivity);
                MenuItem menuItem = new MenuItem();
                menuItem.setLinkTarget("/reservations");
                mainActivity.startFragment(new ReservationFragment(), "Reservations", menuItem, null, null);
            } else {
                mainActivity.navigate(menuItem);
            }
        }
    }

    /**
     * Returns the number of pixels to shrink by. A positive stored value is reused; otherwise the
     * screen rectangles of the logo and the buttons container are compared, and on intersection
     * 200 dp converted to pixels is stored and returned. For example, density 2.0 gives 400. When
     * the rectangles do not intersect, 0 is returned and nothing is stored, so the check runs
     * again next time.
     */
    private int checkScrollViewOverlap() {
        if (!hasAboutApp) return 0;
        if (Utils.getSharePersistentInt(mainActivity, "SLIDING_SCROLL_VIEW_OVERLAP") > 0) {
            return Utils.getSharePersistentInt(mainActivity, "SLIDING_SCROLL_VIEW_OVERLAP");
        }

        int[] poweredByGuestDeskLocation = new int[2];
        int[] buttonsLocation = new int[2];

        poweredByGuestDesk.getLocationOnScreen(poweredByGuestDeskLocation);
        buttons.getLocationOnScreen(buttonsLocation);

        // Rect.intersect also shrinks aboutAppRect to the intersection, but only its boolean
        // result is used.
        Rect aboutAppRect = new Rect(poweredByGuestDeskLocation[0], poweredByGuestDeskLocation[1],
                poweredByGuestDeskLocation[0] + poweredByGuestDesk.getMeasuredWidth(), poweredByGuestDeskLocation[1] + poweredByGuestDesk.getMeasuredHeight());
        Rect buttonsRect = new Rect(buttonsLocation[0], buttonsLocation[1],
                buttonsLocation[0] + buttons.getMeasuredWidth(), buttonsLocation[1] + buttons.getMeasuredHeight());

        if (aboutAppRect.intersect(buttonsRect)) {
            int finalHeight = (int) (MainActivity.mainActivityInstance.getResources().getDisplayMetrics().density * 200);
            Utils.saveSlidingScrollViewOverlap(MainActivity.mainActivityInstance, finalHeight);
            return finalHeight;
        }
        return 0;
    }

    /**
     * Both layouts call this first, so Settings sits at the top of the local rows. The literal key
     * here equals the SETTINGS constant.
     */
    private void addSettingsScreenItem() {
        if (this.settingsScreenActive) {
            localButtons.addView(getSettingItem(fixedItems.get("Settings")));
        }
    }
}
