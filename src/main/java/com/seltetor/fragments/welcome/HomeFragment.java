/*
 * Builds the home screen shown inside MainActivity. After inflation it binds its views, requests
 * notification permission, sets up geofencing and may send the user to login once per host
 * session. When the base class asks for data, the Widgets layout swaps in a child
 * HomeScreenWidgetLayoutFragment; any other layout fetches the home menu items and then fills two
 * tile columns, the header logo, banner, slideshow, price and rating, hotel name, contact row,
 * background, up to two configured buttons and a member greeting. Most settings come from the
 * SingleAppConfig singleton. Several semicolon-separated config strings are read by the same
 * index, so entry i of each list describes button i.
 */
package com.seltetor.fragments.welcome;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.WelcomeBaseFragment;
import com.seltetor.fragments.book.CustomPageLinkFragment;
import com.seltetor.fragments.widgets.HomeScreenWidgetLayoutFragment;
import com.seltetor.listeners.OnCallListener;
import com.seltetor.managers.Geofence.GeofenceManager;
import com.seltetor.models.BackgroundImageOptions;
import com.seltetor.models.BrandingItem;
import com.seltetor.models.CallResult;
import com.seltetor.models.HomeScreenLayout;
import com.seltetor.models.Image;
import com.seltetor.models.LiveTileItem;
import com.seltetor.models.MemberInfo;
import com.seltetor.models.MenuItem;
import com.seltetor.models.PropertyBasicInfo;
import com.seltetor.models.Screen;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.Weather;
import com.seltetor.sdk.AppComponentsAPI;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.HttpCallback;
import com.seltetor.sdk.MembersAPI;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PropertyAPI;
import com.seltetor.utils.ImageUtils;
import com.seltetor.utils.SharePersistent;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.TileBackgroundUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.FlipperView;
import com.seltetor.widgets.GDTextView;
import com.seltetor.widgets.HomeScreenButton;
import com.seltetor.widgets.RectButton;
import com.seltetor.widgets.dialogs.Prompt;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Home Page
 */
public class HomeFragment extends WelcomeBaseFragment {
    /**
     * Host stored by onAttach; onCreateView casts it to MainActivity, so this fragment only works
     * inside a MainActivity, and every API object and utility call here is built from it.
     */
    protected Activity mActivity;
    /**
     * Returned by getScreenName as this screen's name.
     */
    public static final String Tag = "Home";
    /**
     * The same host typed as MainActivity, assigned in onCreateView from mActivity;
     * setUpWidgetLayout and applyHomeScreenSettings read host views through it.
     */
    protected MainActivity activity;
    /**
     * Two tile columns filled by updateAppComponents, which empties both before adding tiles
     * again.
     */
    private LinearLayout buttonsLeft, buttonsRight;
    /**
     * Host's main layout, fetched in onCreateView; applyHomeScreenSettings puts either the
     * configured background image or the default drawable on it.
     */
    private RelativeLayout mainLayout;
    private ImageView headerLogo;
    /**
     * Set from the config of the HomeFragment screen entry; picks which VideoView plays the
     * background video and, with the video flag, whether the scrolling image is shown.
     */
    private boolean hasTransparentTitleBar;
    /**
     * True only when the config enables the home video and gives a non-empty URL starting with
     * "http".
     */
    private boolean hasHomeScreenVideoBackground;
    /**
     * Host's VideoView, used instead of homeBackgroundVideoView when the title bar is transparent
     * and hidden for the widget layout; it may be null.
     */
    VideoView mainHomeBackgroundVideoView;
    /**
     * Reset to "" on every applyHomeScreenSettings run; a non-empty value means a static
     * background image is used, which hides logo and slideshow and makes the price, rating and
     * hotel-name updates do nothing.
     */
    private String imageBackgroundUrl = "";
    /**
     * Stays "" until setUpAnimatedBackground runs; updateHomeScreenButtons gives the button holder
     * a fixed height only while it is empty.
     */
    private String animatedImageBackgroundUrl = "";
    /**
     * Guard that makes setUpVideoBackground run once; onPause clears it after pausing a playing
     * video, so the next applyHomeScreenSettings (called from onResume) sets the video up again.
     */
    private boolean videoBackgroundSetUp = false;
    /**
     * Current scroll animation of the wide background image; cancelled before a new one replaces
     * it and in onDestroyView, so no animator keeps driving a view that is gone.
     */
    private ObjectAnimator backgroundAnimator;

    private ImageView homeScreenBanner;

    /**
     * Holds one full-size ImageView per gallery image, added by updateHomeScreenSlideshow.
     */
    private FlipperView homeScreenSlideshow;
    private LinearLayout homeScreenSlideshowIndicator;
    RelativeLayout propertyPriceContainer;
    RelativeLayout propertyRatingContainer;
    GDTextView propertyPrice;
    GDTextView propertyCurrency;
    ImageView propertyRatingImage;
    GDTextView propertyRatingText;
    GDTextView propertyRatingHeading;

    /**
     * Two greeting layouts; updateHelloMemberText uses the animated one only when both the
     * animated holder and the image scroll view are visible, otherwise the plain one. The text,
     * icon and logout fields below are looked up inside whichever was chosen.
     */
    LinearLayout helloMemberView;
    LinearLayout helloMemberViewAnimated;
    GDTextView helloMemberText;
    GDTextView helloMemberIcon;
    GDTextView memberLogoutIcon;

    /**
     * Button 1 and button 2 stand for index 0 and index 1 of the semicolon-separated home button
     * config lists.
     */
    RelativeLayout homeScreenButtonHolder;
    HomeScreenButton homeScreenButton1;
    HomeScreenButton homeScreenButton2;

    TextView hotelNameLabel;
    LinearLayout hotelNameLabelContainer;

    LinearLayout propertyContactHolder;
    TextView propertyContactDirectionsIcon;
    TextView propertyContactDirectionsLabel;
    TextView propertyContactCallIcon;
    TextView propertyContactCallLabel;

    /**
     * Holds the wide animated background image; touch is blocked, and only backgroundAnimator
     * scrolls it.
     */
    HorizontalScrollView horizontalImageScrollView;
    ImageView horizontalImage;
    TextView animatedBackgroundTitle;
    TextView animatedBackgroundSubtitle;
    RelativeLayout animatedBackgroundAndButtonsHolder;

    /**
     * This fragment's own background VideoView; paused in onPause.
     */
    VideoView homeBackgroundVideoView;

    /**
     * Filled from the home menu response and then replaced by its filtered copy in
     * updateAppComponents.
     */
    private List<MenuItem> menuItems;
    FrameLayout widgetLayoutContainer;
    /**
     * Last branding response; updateHeaderLogo shows the logo only once this is non-null. It is
     * also one of the three values that decide dataGetted.
     */
    private BrandingItem branding;
    private Weather weatherInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root; the returned view is attached to the container by the
        // fragment manager.
        View parent = inflater.inflate(R.layout.f_welcome_home, null);

        // onAttach runs before onCreateView, so mActivity is already set when it is cast here.
        activity = (MainActivity) mActivity;
        mainLayout = activity.getMainLayout();

        findViews(parent);
        // Called after findViews, once every view field of this fragment is bound.
        activity.redirectToLastVisitedFragment();

        // Both run each time the view is created, not only on the first visit.
        MainActivity.mainActivityInstance.requestNotificationsPermission();
        GeofenceManager.getInstance(activity).setUpGeofence();

        // May redirect to login; determineOnLoadPrompt keeps it to once per host session through
        // host flags.
        determineOnLoadPrompt();
        return parent;
    }

    /**
     * Deprecated Activity overload of onAttach; it stores the host for onCreateView and for every
     * later call.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    /**
     * Binds every view field from the inflated layout and sets the animated title colours; the
     * update methods below use most of these fields without null checks, so this must run first.
     */
    private void findViews(View parent) {
        buttonsLeft = (LinearLayout) parent.findViewById(R.id.buttons_left);
        buttonsRight = (LinearLayout) parent.findViewById(R.id.buttons_right);
        headerLogo = (ImageView) parent.findViewById(R.id.header_logo);
        homeScreenBanner = (ImageView) parent.findViewById(R.id.home_screen_banner);
        homeScreenSlideshow = (FlipperView) parent.findViewById(R.id.home_screen_slideshow);
        homeScreenSlideshowIndicator = (LinearLayout) parent.findViewById(R.id.indicator);
        propertyPriceContainer = (RelativeLayout) parent.findViewById(R.id.property_price_container);
        propertyPrice = (GDTextView) parent.findViewById(R.id.property_price);
        propertyCurrency = (GDTextView) parent.findViewById(R.id.property_price_currency);
        propertyRatingContainer = (RelativeLayout) parent.findViewById(R.id.property_rating_container);
        propertyRatingImage = (ImageView) parent.findViewById(R.id.rating_image);
        propertyRatingText = (GDTextView) parent.findViewById(R.id.rating_text);
        propertyRatingHeading = (GDTextView) parent.findViewById(R.id.rating_heading);

        helloMemberView = (LinearLayout) parent.findViewById(R.id.hello_member);
        helloMemberViewAnimated = (LinearLayout) parent.findViewById(R.id.hello_member_animated);
        memberLogoutIcon = (GDTextView) parent.findViewById(R.id.hello_member_logout_icon);

        homeScreenButtonHolder = (RelativeLayout) parent.findViewById(R.id.home_screen_button_holder);
        homeScreenButton1 = (HomeScreenButton) parent.findViewById(R.id.home_screen_button1);
        homeScreenButton2 = (HomeScreenButton) parent.findViewById(R.id.home_screen_button2);

        hotelNameLabel = (TextView) parent.findViewById(R.id.hotel_name_label);
        hotelNameLabelContainer = (LinearLayout) parent.findViewById(R.id.hotel_name_label_container);

        propertyContactHolder = (LinearLayout) parent.findViewById(R.id.property_contact_holder);
        propertyContactDirectionsIcon = (TextView) parent.findViewById(R.id.property_contact_directions_icon);
        propertyContactDirectionsLabel = (TextView) parent.findViewById(R.id.property_contact_directions_label);
        propertyContactCallIcon = (TextView) parent.findViewById(R.id.property_contact_call_icon);
        propertyContactCallLabel = (TextView) parent.findViewById(R.id.property_contact_call_label);

        horizontalImageScrollView = (HorizontalScrollView) parent.findViewById(R.id.horizontalImageScrollView);
        // Disable scrolling by touch
        horizontalImageScrollView.setOnTouchListener(
                (v, event) -> {
                    // Returning true consumes each touch before the scroll view handles it, so
                    // drags and flings never move the image; only the ObjectAnimator changes
                    // scrollX.
                    return true;
                });
        horizontalImage = (ImageView) parent.findViewById(R.id.horizontalImage);
        animatedBackgroundTitle = (TextView) parent.findViewById(R.id.animatedBackgroundTitle);
        // Title and subtitle colours are set once here from config colour keys;
        // setUpAnimatedBackground later sets only their text and visibility.
        animatedBackgroundTitle.setTextColor(SingleAppConfig.getInstance().colorForKey("animated_background_title"));
        animatedBackgroundSubtitle = (TextView) parent.findViewById(R.id.animatedBackgroundSubtitle);
        animatedBackgroundSubtitle.setTextColor(SingleAppConfig.getInstance().colorForKey("animated_background_subtitle"));
        animatedBackgroundAndButtonsHolder = (RelativeLayout) parent.findViewById(R.id.animatedBackgroundAndButtonsHolder);

        /* Widget Layout */
        widgetLayoutContainer = parent.findViewById(R.id.home_widget_layout_container);

        homeBackgroundVideoView = parent.findViewById(R.id.home_background_video_view);
        // Host's video view, fetched now so setUpWidgetLayout and setUpVideoBackground can use it;
        // callers check it for null.
        mainHomeBackgroundVideoView = MainActivity.mainActivityInstance.getHomeBackgroundVideoView();
    }

    /**
     * Called by the base class; the configured home layout decides whether a widget fragment or
     * the tile grid is shown.
     */
    @Override
    protected void getData() {
        setupLayout(SingleAppConfig.getInstance().HomeScreenLayout());
    }

    /**
     * Widgets builds the child widget fragment; every other layout requests the home menu items,
     * unless dataGetted is already true, and on success runs every update in turn. getBranding
     * inside the callback is asynchronous, so the header logo is filled later by its own callback.
     */
    private void setupLayout(HomeScreenLayout homeLayout) {
        switch (homeLayout) {
            case Widgets :
                setUpWidgetLayout();
                break;
            default:
                // dataGetted comes from the base class and is set only in the branding callback,
                // when menu items, branding and weather are all non-null; while true no new menu
                // request is made.
                if (dataGetted) return;
                AppComponentsAPI appComponentsAPI = new AppComponentsAPI(mActivity);
                appComponentsAPI.homeMenuItems(new DefaultHttpCallback() {
                    @Override
                    public void onSuccess(ModelResult result) {
                        // Unchecked cast: the list in this response is read as MenuItem objects.
                        menuItems = (List<MenuItem>) result.getList();
                        updateAppComponents();
                        getBranding();
                        updateHomeScreenBanner();
                        updateHomeScreenSlideshow();
                        updateHomeScreenPriceRating();
                        updateHotelNameLabel();
                        updateHomeScreenPropertyContact();
                        // The host may return no main layout, and then the background step is
                        // skipped here.
                        if(mainLayout != null) {
                            applyHomeScreenSettings(mainLayout);
                        }
                        updateHomeScreenButtons();
                        updateHelloMemberText();
                    }
                });
                break;
        }
    }

    /**
     * The container is hidden first so it stays hidden when the check fails. When
     * Utils.isWidgetLayout says no, the host's animated background scroller and tab separator are
     * hidden and nothing is added; otherwise the host video is hidden, the widget fragment is put
     * in and the container is shown.
     */
    private void setUpWidgetLayout() {
        widgetLayoutContainer.setVisibility(View.GONE);
        getBranding();
        HorizontalScrollView animatedBackgroundScrollView = activity.getAnimatedBackgroundScrollView();
        LinearLayout tabMenuSeparator = activity.getTabMenuSeparator();
        if (!Utils.isWidgetLayout(mActivity)) {
            animatedBackgroundScrollView.setVisibility(View.INVISIBLE);
            tabMenuSeparator.setVisibility(View.GONE);
            return;
        }

        // Host video is hidden only if currently visible, so the widget layout isn't drawn over a
        // playing background.
        if (mainHomeBackgroundVideoView != null
                && mainHomeBackgroundVideoView.getVisibility() == View.VISIBLE) {
            mainHomeBackgroundVideoView.setVisibility(View.GONE);
        }

        // The child fragment manager ties the widget fragment to this fragment's lifecycle, and
        // replace swaps any earlier widget fragment in the container instead of stacking a second
        // one.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.home_widget_layout_container, new HomeScreenWidgetLayoutFragment())
                .commit();

        widgetLayoutContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Requests branding through the cached call; on success it stores the result, refreshes the
     * header logo, which also reapplies the home screen settings, and recomputes dataGetted.
     */
    private void getBranding() {
        AppComponentsAPI appComponentsAPI = new AppComponentsAPI(mActivity);
        appComponentsAPI.brandingItemsWitchCache(new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                branding = (BrandingItem) result.getObj();
                updateHeaderLogo();
                // True only if all three are non-null; for example, menu and branding loaded but
                // weatherInfo null gives false, so the next getData requests the menu again.
                dataGetted = menuItems != null && branding != null && weatherInfo != null;
            }
        });
    }

    /**
     * Redraws every section from the fields already held, with no new menu request; live tiles
     * built in updateAppComponents and the property contact row still send their own requests.
     */
    @Override
    protected void updateUi() {
        updateAppComponents();
        updateHeaderLogo();
        updateHomeScreenBanner();
        updateHomeScreenSlideshow();
        updateHomeScreenPriceRating();
        applyHomeScreenSettings(mainLayout);
        updateHomeScreenButtons();
        updateHelloMemberText();
        updateHotelNameLabel();
        updateHomeScreenPropertyContact();
    }

    @Override
    public String getScreenName() {
        return Tag;
    }

    // Filters the menu items and lays them out in two columns
    private void updateAppComponents() {
        // With no menu items yet, nothing changes and both columns keep whatever they held.
        if (menuItems != null) {
            // Implement Filter Functionality
            List<MenuItem> filteredItems = new ArrayList<>();
            // An item is kept if it is visible or if Utils.filterItem accepts it; anything else is
            // dropped.
            for (int i = 0; i < menuItems.size(); i++) {
                if (menuItems.get(i).getIsVisible()) {
                    filteredItems.add(menuItems.get(i));
                } else if (Utils.filterItem(menuItems.get(i), mActivity)) {
                    filteredItems.add(menuItems.get(i));
                }
            }
            // The filtered list replaces menuItems, so a later call filters the already filtered
            // list.
            menuItems = filteredItems;

            // Both columns are emptied before adding again, so repeated calls from updateUi don't
            // duplicate tiles.
            if (buttonsLeft.getChildCount() > 0) {
                buttonsLeft.removeAllViews();
            }
            if (buttonsRight.getChildCount() > 0) {
                buttonsRight.removeAllViews();
            }

            // pos 1 means left column and 2 right; halfCount counts stacked half tiles placed in
            // the current column.
            int pos = 1;
            int halfCount = 0;
            for (MenuItem menuItem : menuItems) {
                // do not stack half-size items with image background
                if(menuItem.getUseImageBackground()) menuItem.setStackHalfSize(false);
                // Trace for Full A, stacking Half B, stacking Half C, Full D: A goes left and pos
                // becomes 2; B goes right, halfCount 1, continue keeps pos 2; C goes right,
                // halfCount 2 resets to 0 and pos becomes 1; D goes left.
                if (pos == 1) {
                    buttonsLeft.addView(getRectButton(menuItem, true));
                } else {
                    buttonsRight.addView(getRectButton(menuItem, false));
                }
                // count half-size items - add 2 half-size in one column before switching
                boolean isHalf = "Half".equals(menuItem.getSize());
                // A full tile or a half tile that does not stack falls through and switches column
                // right away.
                if(isHalf && menuItem.getStackHalfSize()) {
                    if (++halfCount != 2) { // stack 2 half-size items
                        continue;
                    }
                    halfCount = 0;
                }
                pos = pos == 1 ? 2 : 1;
            }
        }
    }

    /**
     * Builds one tile: sizing and margin, text size by tablet or phone, label and icon size by
     * tile size, icon and colour or an image background, optional icon and label colours, an
     * optional live-tile request, and a click listener that holds the item.
     */
    private View getRectButton(final MenuItem item, boolean isLeft) {
        RectButton button = new RectButton(mActivity, item.getSize());
        // The layout params are cast and changed in place with no null check, so RectButton must
        // already carry LinearLayout.LayoutParams when built; the bottom margin spaces tiles in a
        // column.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
        params.setMargins(0, 0, 0, mActivity.getResources().getDimensionPixelSize(R.dimen.middle_padding));

        if (Utils.isTablet()) {
            button.setButtonTextSize(mActivity.getResources().getDimensionPixelSize(R.dimen.text_size_30));
        } else {
            button.setButtonTextSize(mActivity.getResources().getDimensionPixelSize(R.dimen.text_size_18));
        }

        // Font path in the app assets; text size above is in pixels from dimension resources.
        button.setTextTypeface("fonts/Figtree-SemiBold.ttf");

        // Sizes other than "Full" or "Half" get neither an icon size nor a label here.
        if ("Full".equals(item.getSize())) {
            button.setIconTextSize(mActivity.getResources().getDimensionPixelSize(R.dimen.text_size_60));
            if (item.getDisplayTileLabel()) {
                button.setButtonText(item.getLabel());
            }
        } else if ("Half".equals(item.getSize())) {
            button.setIconTextSize(mActivity.getResources().getDimensionPixelSize(R.dimen.text_size_40));
            if (item.getDisplayTileLabel()) {
                // Half tiles break the label at its first space onto two lines: "Room Service
                // Menu" becomes "Room" and "Service Menu".
                button.setButtonText(item.getLabel().replaceFirst(" ", "\n"));
            }
            button.setTextGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); // [Left, Center]
        }

        // Plain tiles take an HTML icon and a parsed colour; Color.parseColor throws
        // IllegalArgumentException for text it can't parse. Image tiles hand the URL to
        // TileBackgroundUtils through execute instead.
        if (!item.getUseImageBackground()) {
            button.setIcon(Html.fromHtml(item.getIcon()));
            button.setBgColor(Color.parseColor(item.getBackgroundColor()));
        } else {
            String url = item.getImageBackgroundUrl();
            new TileBackgroundUtils(button, item, false).execute(url);
        }
        // Custom icon and label colours apply only when the text starts with "#"; otherwise
        // RectButton keeps its own colours.
        if(item.getIconColor() != null && item.getIconColor().startsWith("#")){
            button.setIconColor(item.getIconColor());
        }
        if(item.getLabelColor() != null && item.getLabelColor().startsWith("#")){
            button.setLabelColor(item.getLabelColor());
        }

        // A live tile blocks taps through the item's disable-tap flag, which HomeOnClickListener
        // checks, until this request ends; both success and failure clear it, so the tile never
        // stays blocked after a reply.
        if (item.getLiveTileType() > 0) {
            // Disable tap until the live tile content is loaded
            item.setDisableTap(true);

            AppComponentsAPI appComponentsAPI = new AppComponentsAPI(MainActivity.mainActivityInstance);
            appComponentsAPI.liveTileItem(item.getLiveTileType(), new DefaultHttpCallback() {
                @Override
                public void onSuccess(ModelResult result) {
                    LiveTileItem liveTileItem = (LiveTileItem) result.getObj();
                    if (liveTileItem != null) {
                        String icon = liveTileItem.getIcon();
                        String label = liveTileItem.getLabel();
                        // Content is replaced only when both icon and label are non-empty;
                        // image-background tiles get the two joined with a space in the text,
                        // plain tiles get them in their own slots.
                        if (icon != null && icon.length() > 0 && label != null && label.length() > 0) {
                            if (item.getUseImageBackground() && item.getImageBackgroundUrl() != null) {
                                button.setButtonText(icon + " " + label);
                            } else {
                                button.setIcon(Html.fromHtml(icon));
                                button.setButtonText(label);
                            }
                        }
                        // The payload is stored even when icon or label is empty, so navigation
                        // still receives it.
                        item.setTilePayloadJson(liveTileItem.getLiveTilePayloadJson());
                    }

                    // Enable tap for the live tile
                    item.setDisableTap(false);
                }

                @Override
                public void onFailure(int code, String msg) {
                    super.onFailure(code, msg);
                    // Enable tap for the live tile
                    item.setDisableTap(false);
                }
            });
        }

        button.setOnClickListener(new HomeOnClickListener(item));
        return button;
    }

    /**
     * Click handler for one tile; onClick reads the item's disable-tap flag at click time, so a
     * live tile becomes usable as soon as its request finishes.
     */
    class HomeOnClickListener implements View.OnClickListener {
        private String link;
        private MenuItem menuItem;
        private String title;
        private boolean isCustom;
        private int customId;
        private boolean openInSystemBrowser;

        public HomeOnClickListener(MenuItem menuItem) {
            this.link = menuItem.getLinkTarget();
            this.openInSystemBrowser = menuItem.isOpenInSystemBrowser();
            this.isCustom = menuItem.isIsCustomContent();
            this.customId = menuItem.getCustomContentId();
            this.title = menuItem.getLabel();
            this.menuItem = menuItem;
        }

        @Override
        public void onClick(View v) {
            // While the live tile is still loading, a dialog asks the user to wait and its only
            // button dismisses it; otherwise the host navigates with the item.
            if (menuItem.getDisableTap()) {
                new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle("")
                        .setMessage("Please wait a moment while we prepare the content for you. We're working to ensure you have the best experience possible. Thank you for your patience!")
                        .setPositiveButton(MainActivity.mainActivityInstance.getString(R.string.ok), (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            } else {
                ((MainActivity)mActivity).navigate(menuItem);
            }
        }
    }

    /**
     * Shows the logo only once branding has loaded and the config does not hide it; the image
     * comes from the configured logo path with the bundled logo used while loading, on an empty
     * URL and on failure. Settings are reapplied afterwards because a background image or the
     * widget layout hides the logo again.
     */
    private void updateHeaderLogo() {
        if (branding != null && !SingleAppConfig.getInstance().getHideHomeScreenLogo()) {
            headerLogo.setVisibility(View.VISIBLE);
            headerLogo.setAdjustViewBounds(true);
            // Disk cache keeps the logo across launches; RGB_565 halves memory per pixel compared
            // with ARGB_8888 and drops alpha.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565) // Change this if app nedds more color quality, will slower speed down a bit and consume more memory.
                    .showImageForEmptyUri(R.drawable.home_screen_logo)
                    .showImageOnFail(R.drawable.home_screen_logo).showImageOnLoading(R.drawable.home_screen_logo).build();
            ImageLoader.getInstance().displayImage(SingleAppConfig.getInstance().getAppLogoImagePath(), headerLogo, options);

            // Apply home screen logo size and margins
            if(mainLayout != null) {
                applyHomeScreenSettings(mainLayout);
            }
        }
    }

    /**
     * The banner needs both a persisted image and a persisted link; if either is empty it is
     * hidden and no click listener is set. An exception while starting the load hides it.
     */
    private void updateHomeScreenBanner() {
        if (Utils.getSharePersistent(mActivity, "HOME_SCREEN_BANNER_IMAGE").isEmpty()
                || Utils.getSharePersistent(mActivity, "HOME_SCREEN_BANNER_LINK").isEmpty()) {
            homeScreenBanner.setVisibility(View.GONE);
            return;
        }
        try {
            homeScreenBanner.setVisibility(View.VISIBLE);
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565) // Change this if app nedds more color quality, will slower speed down a bit and consume more memory.
                    .build();
            ImageLoader.getInstance().displayImage(Utils.getSharePersistent(mActivity, "HOME_SCREEN_BANNER_IMAGE"), homeScreenBanner, options);
        } catch (Exception ex) {
            homeScreenBanner.setVisibility(View.GONE);
        }
        // The link is read from persistence at click time, so a link saved after this call is
        // still followed.
        homeScreenBanner.setOnClickListener((View v) -> {
            CustomPageLinkFragment fragment = new CustomPageLinkFragment(13, Utils.getSharePersistent(mActivity, "HOME_SCREEN_BANNER_LINK"));
            ((MainActivity)mActivity).startFragment(fragment, "Custom-From Link", null, null, null);
        });
    }

    /**
     * The page indicator is always hidden. No gallery images, or a null list, hides the slideshow;
     * otherwise each image gets a centre-cropped ImageView loaded through the image loader, with a
     * placeholder on an empty URL or failure.
     */
    private void updateHomeScreenSlideshow() {

        homeScreenSlideshowIndicator.setVisibility(View.GONE);
        List<Image> images = SingleAppConfig.getInstance().getGalleryImages();

        if (images == null || images.isEmpty()) {
            homeScreenSlideshow.setVisibility(View.GONE);
        } else {
            for (com.seltetor.models.Image image : images) {
                ImageView imageView = new ImageView(mActivity);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                imageView.setLayoutParams(params);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                homeScreenSlideshow.addFlipperView(imageView);

                DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).showImageForEmptyUri(R.drawable.image_not_available).showImageOnFail(R.drawable.image_not_available).bitmapConfig(Bitmap.Config.RGB_565).build();
                ImageLoader.getInstance().displayImage(image.getImageUrl(), imageView, options);
            }
            homeScreenSlideshow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Price and rating are filled only when no background image URL is set; neither container is
     * hidden here, so they keep their earlier visibility otherwise.
     */
    private void updateHomeScreenPriceRating() {
        // Local copy captured by the rating click lambda below.
        MainActivity activity = (MainActivity) this.mActivity;
        if (imageBackgroundUrl == null || imageBackgroundUrl.length() <= 0) {
            if (SingleAppConfig.getInstance().getShowPrice() && SingleAppConfig.getInstance().getPrice() != null) {
                // toBigInteger drops the fraction without rounding: 129.99 shows as "129".
                propertyPrice.setText(SingleAppConfig.getInstance().getPrice().toBigInteger().toString());
                propertyCurrency.setText(SingleAppConfig.getInstance().getCurrency());
                propertyPriceContainer.setVisibility(View.VISIBLE);
                hotelNameLabelContainer.setVisibility(View.VISIBLE);
            }
            // The rating image loads through Picasso; the text is the review count plus the
            // localised "reviews" word, underlined over its full length.
            if (SingleAppConfig.getInstance().getShowRating()) {
                Picasso.get().load(SingleAppConfig.getInstance().getRatingImageUrl()).into(propertyRatingImage);
                String reviews = SingleAppConfig.getInstance().getRatingReviewsNumber() + " " + mActivity.getString(R.string.reviews);
                SpannableString ratingTextContent = new SpannableString(reviews);
                ratingTextContent.setSpan(new UnderlineSpan(), 0, reviews.length(), 0);
                propertyRatingText.setText(ratingTextContent);
                // The click navigates only when the rating link is non-empty and starts with
                // "http"; any other value makes the tap do nothing.
                propertyRatingText.setOnClickListener((View v) -> {
                    if (SingleAppConfig.getInstance().getRatingLink() != null && SingleAppConfig.getInstance().getRatingLink().length() > 0 && SingleAppConfig.getInstance().getRatingLink().startsWith("http")) {
                        MenuItem item = new MenuItem();
                        item.setLinkTarget(SingleAppConfig.getInstance().getRatingLink());
                        activity.navigate(item);
                    }
                });
                propertyRatingContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shown only when a member is logged in and the stored user name is not blank; otherwise both
     * greeting views keep their earlier state.
     */
    private void updateHelloMemberText() {
        MainActivity mActivity = (MainActivity) this.mActivity;
        SharePersistent sharePersistent = SharePersistent.getInstance();
        String userName = sharePersistent.get(mActivity, "USER_NAME");
        if (Utils.isMemberLogin(mActivity) && !StringUtils.isBlank(userName)) {
            LinearLayout memberView = helloMemberView;
            // The animated greeting is used only when both the animated holder and the image
            // scroll view are visible.
            if (animatedBackgroundAndButtonsHolder != null && animatedBackgroundAndButtonsHolder.getVisibility() == View.VISIBLE) {
                if (horizontalImageScrollView != null && horizontalImageScrollView.getVisibility() == View.VISIBLE) {
                    //animation view
                    memberView = helloMemberViewAnimated;
                }
            }
            helloMemberText = memberView.findViewById(R.id.hello_member_text);
            helloMemberIcon = memberView.findViewById(R.id.hello_member_icon);
            helloMemberIcon.setVisibility(View.GONE);
            memberLogoutIcon = memberView.findViewById(R.id.hello_member_logout_icon);
            // The child views are looked up inside the chosen layout each call, so text, icon and
            // logout listener always belong to the view being shown.
            memberView.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("hello_member_background"));

            int alpha = MainActivity.mainActivityInstance.getTransparentTilesOpacity();
            // The background is the colour drawable set just above; Drawable.setAlpha takes 0 to
            // 255, with 0 fully transparent.
            memberView.getBackground().setAlpha(alpha);

            helloMemberText.setTextColor(SingleAppConfig.getInstance().colorForKey("hello_member_text"));
            helloMemberIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("hello_member_text"));
            memberLogoutIcon.setTextColor(SingleAppConfig.getInstance().colorForKey("hello_member_text"));

            helloMemberText.setText(mActivity.getString(R.string.hello) + ", " + userName);
            helloMemberIcon.setOnClickListener(memberBannerClickListener);
            memberLogoutIcon.setOnClickListener(memberBannerClickListener);
            memberView.setVisibility(View.VISIBLE);

            // A visible animated title loses its top margin once the greeting is shown.
            if (animatedBackgroundTitle != null && animatedBackgroundTitle.getVisibility() == View.VISIBLE) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) animatedBackgroundTitle.getLayoutParams();
                layoutParams.topMargin = 0;
                animatedBackgroundTitle.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Tells the two greeting icons apart by view id: the member icon opens the portal, the logout
     * icon sends a logout request and, on success, clears stored member data and asks the host to
     * reload screen config.
     */
    private View.OnClickListener memberBannerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.hello_member_icon) {
                goToMemberPortal();
            } else if (v.getId() == R.id.hello_member_logout_icon) {
                MainActivity mainActivity = (MainActivity) mActivity;
                MembersAPI membersAPI = new MembersAPI(mainActivity);
                HttpCallback callback = new DefaultHttpCallback() {
                    @Override
                    public void onSuccess(ModelResult result) {
                        Utils.clearMember(mainActivity);
                        mainActivity.getScreenConfig(null);
                    }
                };
                // The logout request carries the stored login token from Utils.getToken.
                membersAPI.logout(Utils.getToken(getContext()), callback);
            }
        }
    };

    /**
     * Shared by both home buttons; homeScreenButtonAction picks the config index by view id.
     */
    private View.OnClickListener homeScreenButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            homeScreenButtonAction(v);
        }
    };

    /**
     * Colours and listeners are set on both buttons every time; the rest runs only when the button
     * link config is non-empty. Labels, live tile types and gated flags are parallel semicolon
     * lists read by index.
     */
    private void updateHomeScreenButtons() {
        homeScreenButton1.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        homeScreenButton1.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        homeScreenButton1.setOnClickListener(homeScreenButtonListener);
        homeScreenButton2.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));
        homeScreenButton2.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        homeScreenButton2.setOnClickListener(homeScreenButtonListener);

        if (SingleAppConfig.getInstance().getScreenConfig() != null && SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonLink() != null && SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonLink().length() > 0) {
            // split drops trailing empty entries, so ";" gives length 0 and "a;" gives length 1;
            // both are handled by the length checks below.
            String[] links = SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonLink().split(";");
            ArrayList<String> labels = new ArrayList<>();
            ArrayList<String> liveTileTypes = new ArrayList<>();
            ArrayList<String> disabledLinks = new ArrayList<>();

            if (SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonLabel() != null && SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonLabel().length() > 0) {
                labels = new ArrayList<>(Arrays.asList(SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonLabel().split(";")));
            }

            if (SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonLiveTileType() != null && SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonLiveTileType().length() > 0) {
                liveTileTypes = new ArrayList<>(Arrays.asList(SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonLiveTileType().split(";")));
            }

            if (SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonGated() != null && SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonGated().length() > 0) {
                disabledLinks = new ArrayList<>(Arrays.asList(SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonGated().split(";")));
            }

            // For each gated flag a throwaway item with only that flag is passed to
            // Utils.filterItem; when it returns false and a link exists at that index, the index
            // is removed. Example: gated "false;true" with the second flag rejected removes index
            // 1.
            List<Integer> removedLinksIndex = new ArrayList<>();
            if (!disabledLinks.isEmpty()) {
                for (int i = 0; i < disabledLinks.size(); i++) {
                    MenuItem item = new MenuItem();
                    item.setIsGated(Boolean.parseBoolean(disabledLinks.get(i)));
                    boolean filterResult = Utils.filterItem(item, mActivity);
                    if (!filterResult && links.length > i) {
                        removedLinksIndex.add(i);
                    }
                }
            }

            // The holders are shown only if at least one link survives; with two links both
            // removed they keep their earlier visibility.
            if (links.length > 0 && removedLinksIndex.size() != links.length) {
                animatedBackgroundAndButtonsHolder.setVisibility(View.VISIBLE);
                homeScreenButtonHolder.setVisibility(View.VISIBLE);
                // Without an animated background the holder gets a fixed 100 dp height; at density
                // 2.0, 100 times 2 plus 0.5 gives 200 px, and at 1.5 it gives 150 px after
                // truncation.
                if (animatedImageBackgroundUrl.length() == 0) {
                    // Convert the height to pixels
                    int topPaddingDp = 100;
                    float scale = MainActivity.mainActivityInstance.getResources().getDisplayMetrics().density;
                    int topPaddingPx = (int) (topPaddingDp * scale + 0.5f); // + 0.5f for rounding

                    ViewGroup.LayoutParams params = animatedBackgroundAndButtonsHolder.getLayoutParams();
                    params.height = topPaddingPx;
                }
            }
            String label;
            // Only indexes 0 and 1 are mapped to buttons, so a third link is never shown; an empty
            // link entry leaves its button hidden.
            for (int i = 0; i < links.length; i++) {
                if (!removedLinksIndex.contains(i)) {
                    if (!links[i].isEmpty()) {
                        // Missing labels fall back to "Button": links "a;b" with labels "Book"
                        // give "Book" and "Button".
                        if (i < labels.size()) {
                            label = labels.get(i);
                        } else {
                            label = "Button";
                        }
                        if (i == 0) {
                            homeScreenButton1.setText(label);
                            homeScreenButton1.setVisibility(View.VISIBLE);
                            updateLiveHomeScreenButtons(liveTileTypes, i, homeScreenButton1);
                        } else if (i == 1) {
                            homeScreenButton2.setText(label);
                            homeScreenButton2.setVisibility(View.VISIBLE);
                            updateLiveHomeScreenButtons(liveTileTypes, i, homeScreenButton2);
                        }
                    }
                }
            }

            // With exactly one link, button 1 is centred and widened to fill the holder by
            // removing its left-of and align-left rules; the check counts links, not visible
            // buttons.
            if(links.length == 1){
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) homeScreenButton1.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                params.removeRule(RelativeLayout.LEFT_OF);
                params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.width = ViewGroup.LayoutParams.MATCH_PARENT; // fill parent
                homeScreenButton1.setLayoutParams(params);
            }
        }
    }

    /**
     * Turns button i into a live button when its type name maps to a known type; the button stops
     * taking clicks until the request ends and is clickable again on success or failure.
     */
    private void updateLiveHomeScreenButtons(ArrayList<String> liveTypes, int i, HomeScreenButton homeScreenButton) {
        // No type string at this index means the button stays a normal button.
        if (liveTypes == null || liveTypes.size() <= i) return;
        int liveTileType = determineLiveTileType(liveTypes.get(i));
        if (liveTileType > 0) {
            homeScreenButton.setClickable(false);
            AppComponentsAPI appComponentsAPI = new AppComponentsAPI(MainActivity.mainActivityInstance);
            appComponentsAPI.liveTileItem(liveTileType, new DefaultHttpCallback() {
                @Override
                public void onSuccess(ModelResult result) {
                    LiveTileItem liveTileItem = (LiveTileItem) result.getObj();
                    if (liveTileItem != null) {
                        String icon = liveTileItem.getIcon();
                        String label = liveTileItem.getLabel();
                        if (icon != null && icon.length() > 0 && label != null && label.length() > 0) {
                            homeScreenButton.setText(icon + " " + label);
                            // Auto-size lets "icon label" shrink from 18 sp down to 12 sp in 1 sp
                            // steps so it fits the button.
                            homeScreenButton.setAutoSizeTextTypeUniformWithConfiguration(12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
                        }
                        homeScreenButton.setPayloadJson(liveTileItem.getLiveTilePayloadJson());
                    }

                    homeScreenButton.setClickable(true);
                }

                @Override
                public void onFailure(int code, String msg) {
                    super.onFailure(code, msg);
                    homeScreenButton.setClickable(true);
                }
            });
        }
    }

    /**
     * Maps a type name to the number sent to the live tile API: "Weather" 1, "MemberItinerary" 2,
     * "MemberEvents" 3; any other name, including "", gives 0, which callers treat as not live.
     */
    private int determineLiveTileType(String liveTileTypeName) {
        int liveTileType = 0;
        switch (liveTileTypeName) {
            case "Weather":
                liveTileType = 1;
                break;
            case "MemberItinerary":
                liveTileType = 2;
                break;
            case "MemberEvents":
                liveTileType = 3;
                break;
        }
        return liveTileType;
    }

    /**
     * Runs after a logout reply: a successful result clears member data and messages, rebuilds the
     * sliding menu and opens login; a missing or failed result shows the failure prompt with the
     * server message, or "" when there is none.
     */
    public void clearMemberData(ModelResult result){
        MainActivity mainActivity = (MainActivity) mActivity;
        CallResult callResult = (CallResult) result.getObj();
        if (callResult != null && callResult.isSuccess()) {
            Utils.clearMember(mainActivity);
            mainActivity.clearMessages();
            mainActivity.initSlidingMenu();
            mainActivity.startFragment(new LoginFragment(), "Login", null, null, null);
        } else {
            Prompt.showDialog(mainActivity, mainActivity.getString(R.string.prompt_failed), callResult != null ? callResult.getMessage() : "");
        }
    }

    /**
     * Checks the stored login first. A valid response with a non-empty member token navigates to
     * the persisted portal link; an empty token logs out and then clears member data through the
     * inner callback; a failed check logs out and opens login straight away, without waiting for
     * the logout reply.
     */
    public void goToMemberPortal(){
        MainActivity mainActivity = (MainActivity) mActivity;
        MembersAPI membersAPI = new MembersAPI(mainActivity);
        HttpCallback getMemberPortalLink = new DefaultHttpCallback() {
            // One logout callback shared by both failure paths below.
            HttpCallback callback = new DefaultHttpCallback() {
                @Override
                public void onSuccess(ModelResult result) {
                    clearMemberData(result);
                }
            };

            @Override
            public void onSuccess(ModelResult result) {
                MemberInfo memberInfo = (MemberInfo) result.getObj();
                if(memberInfo != null && memberInfo.getMemberToken().length() > 0){
                    String memberPortalUrl = SharePersistent.getInstance().get(mainActivity, "MEMBER_PORTAL_LINK");
                    MenuItem item = new MenuItem();
                    item.setLinkTarget(memberPortalUrl);
                    mainActivity.navigate(item);
                } else {
                    membersAPI.logout(Utils.getToken(mainActivity), callback);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                membersAPI.logout(Utils.getToken(mainActivity), callback);
                mainActivity.startFragment(new LoginFragment(), "Login", null, null, null);
            }
        };
        // The three null arguments and false are passed through to the validate call unchanged.
        membersAPI.memberValidateLogin(Utils.getToken(mActivity), false, null, null, null, getMemberPortalLink);
    }

    /**
     * Rebuilds a menu item from config at click time, so a config change after the buttons were
     * drawn is used. Optional lists stay null when absent, and the view id picks index 0 or 1 in
     * each list.
     */
    public void homeScreenButtonAction(View view) {
        MainActivity mainActivity = (MainActivity) mActivity;
        int viewId = view.getId();
        String title = "";
        String payload = "";
        boolean goToMemberPortal = false;
        boolean openInSystemBrowser = false;
        boolean isDelayedTransition = false;
        String link = "";
        int targetComponentTypeId = 0;
        int liveTileType = 0;
        String labelConfig = SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonLabel();
        // A null label config gives an empty array, so both titles fall back to "Button".
        String[] labels = labelConfig != null ? labelConfig.split(";") : new String[0];
        // The link list is used without a null check; index 1 is read only for the second button,
        // which updateHomeScreenButtons shows only when a second link exists.
        String[] links = SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonLink().split(";");
        String[] disabledLinks = null;
        String[] delayedTransitionLinks = null;
        String[] targetComponentTypeIdLinks = null;
        String[] liveTileTypes = null;
        String[] openInSystemBrowserLinks = null;

        if (SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonGated() != null && SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonGated().length() > 0) {
            disabledLinks = SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonGated().split(";");
        }

        if (SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonDelayedTransition() != null && SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonDelayedTransition().length() > 0) {
            delayedTransitionLinks = SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonDelayedTransition().split(";");
        }

        if (SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonTargetComponentTypeId() != null && SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonTargetComponentTypeId().length() > 0) {
            targetComponentTypeIdLinks = SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonTargetComponentTypeId().split(";");
        }

        if (SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonLiveTileType() != null && SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonLiveTileType().length() > 0) {
            liveTileTypes = SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonLiveTileType().split(";");
        }

        if (SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonOpenInSystemBrowser() != null && !SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonOpenInSystemBrowser().isEmpty()) {
            openInSystemBrowserLinks = SingleAppConfig.getInstance().getScreenConfig().getHomeScreenButtonOpenInSystemBrowser().split(";");
        }

        switch (viewId) {
            case R.id.home_screen_button1:
                link = links[0];
                title = labels.length > 0 ? labels[0] : "Button";
                // Boolean.parseBoolean is true only for "true", ignoring case; any other text or a
                // missing entry gives false.
                goToMemberPortal = disabledLinks != null && disabledLinks.length > 0 && Boolean.parseBoolean(disabledLinks[0]) ? true : false;
                isDelayedTransition = delayedTransitionLinks != null && delayedTransitionLinks.length > 0 && Boolean.parseBoolean(delayedTransitionLinks[0]) ? true : false;
                // Integer.parseInt throws NumberFormatException for a non-numeric entry; a missing
                // entry gives 0.
                targetComponentTypeId = targetComponentTypeIdLinks != null && targetComponentTypeIdLinks.length > 0 ? (Integer.parseInt(targetComponentTypeIdLinks[0])) : 0;
                liveTileType = liveTileTypes != null && liveTileTypes.length > 0 ? (determineLiveTileType(liveTileTypes[0])) : 0;
                openInSystemBrowser = openInSystemBrowserLinks != null && openInSystemBrowserLinks.length > 0 && Boolean.parseBoolean(openInSystemBrowserLinks[0]);
                payload = homeScreenButton1.getPayloadJson();
                break;
            case R.id.home_screen_button2:
                link = links[1];
                title = labels.length > 1 ? labels[1] : "Button";
                goToMemberPortal = disabledLinks != null && disabledLinks.length > 1 && Boolean.parseBoolean(disabledLinks[1]) ? true : false;
                isDelayedTransition = delayedTransitionLinks != null && delayedTransitionLinks.length > 1 && Boolean.parseBoolean(delayedTransitionLinks[1]) ? true : false;
                targetComponentTypeId = targetComponentTypeIdLinks != null && targetComponentTypeIdLinks.length > 1 ? (Integer.parseInt(targetComponentTypeIdLinks[1])) : 0;
                liveTileType = liveTileTypes != null && liveTileTypes.length > 1 ? (determineLiveTileType(liveTileTypes[1])) : 0;
                openInSystemBrowser = openInSystemBrowserLinks != null && openInSystemBrowserLinks.length > 1 && Boolean.parseBoolean(openInSystemBrowserLinks[1]);
                payload = homeScreenButton2.getPayloadJson();
                break;
        }

        MenuItem menuItem = new MenuItem();
        menuItem.setLinkTarget(link);
        menuItem.setLabel(title);
        menuItem.setIsGated(goToMemberPortal);
        menuItem.setDelayedTransition(isDelayedTransition);
        menuItem.setTargetMobileAppComponentTypeId(targetComponentTypeId);
        // Live type and payload are attached only for live buttons; the payload is what
        // updateLiveHomeScreenButtons stored from the live tile reply.
        if (liveTileType > 0) {
            menuItem.setLiveTileType(liveTileType);
            menuItem.setTilePayloadJson(payload);
        }
        // The system browser is used only when asked for and the link starts with "http".
        if(openInSystemBrowser && menuItem.getLinkTarget() != null && menuItem.getLinkTarget().startsWith("http")){
            menuItem.setOpenInSystemBrowser(true);
        }

        // The custom content id is the text after "customid=": "page?customid=42" splits into
        // "page?" and "42", giving id 42 with type "URL"; text after the digits would make
        // parseInt throw.
        if(link.contains("customid=")) {
            menuItem.setIsCustomContent(true);
            String[] parts = link.split("customid=");
            menuItem.setCustomContentId(Integer.parseInt(parts[1]));
            menuItem.setCustomContentType("URL");
        }

        mainActivity.navigate(menuItem);
    }

    /**
     * The title bar's multi-property flag comes from the app properties value compared with "true"
     * ignoring case. Settings are reapplied on each resume, and the side menu icon takes the
     * logged-in colour when a member is logged in.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) mActivity).setTitleBar(Utils.getProperties().getProperty("IsMultiPropertyMobileApp").toLowerCase().equals("true"), false, SingleAppConfig.getInstance().getHotelName(), "", "HomeFragment", null);

        applyHomeScreenSettings(mainLayout);

        String iconColor;
        if (((MainActivity) mActivity).getTitleBar() != null) {
            if (Utils.isMemberLogin(mActivity)) {
                iconColor = "side_menu_icon_logged_in";
            } else {
                iconColor = "side_menu_icon";
            }

            ((MainActivity) mActivity).getTitleBar().createSideMenuIcon(SingleAppConfig.getInstance().colorForKey(iconColor));
        }
    }

    /**
     * The side menu icon goes back to the logged-out colour on pause. A playing background video
     * is paused and its setup flag cleared so it is set up again on resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (((MainActivity) mActivity).getTitleBar() != null) {
            ((MainActivity) mActivity).getTitleBar().createSideMenuIcon(SingleAppConfig.getInstance().colorForKey("side_menu_icon"));
        }
        if (homeBackgroundVideoView != null && homeBackgroundVideoView.isPlaying()) {
            homeBackgroundVideoView.pause();
            videoBackgroundSetUp = false;
        }
    }

    /**
     * The animator is cancelled before the view goes away so it stops scrolling a destroyed scroll
     * view.
     */
    @Override
    public void onDestroyView() {
        if (backgroundAnimator != null) {
            backgroundAnimator.cancel();
            backgroundAnimator = null;
        }
        super.onDestroyView();
    }

    /**
     * The widget layout hides logo and slideshow and stops here. Otherwise the first screen entry
     * for "HomeFragment" may supply an https background and the transparent title bar flag; the
     * global home image comes next, then the animated background, and finally the chosen image or
     * the default drawable is applied. Any exception is swallowed, leaving whatever was already
     * set.
     */
    private void applyHomeScreenSettings(View layout) {
        try {
            if (Utils.isWidgetLayout(activity)) {
                headerLogo.setVisibility(View.GONE);
                homeScreenSlideshow.setVisibility(View.GONE);
                return;
            }

            ScreenConfig screenConfig = SingleAppConfig.getInstance().getScreenConfig();
            List<Screen> screens = SingleAppConfig.getInstance().getScreens();

            // Cleared first so a background removed from config stops being used on the next run.
            imageBackgroundUrl = "";
            if (screenConfig != null) {
                if (screens != null && screens.size() > 0) {
                    Screen selectedScreen = null;
                    for (int i = 0; i < screens.size(); i++) {
                        // Only the first matching screen entry is used.
                        if (screens.get(i).getAndroidFragment().equals("HomeFragment")) {
                            selectedScreen = screens.get(i);
                            break;
                        }
                    }
                    if (selectedScreen != null && selectedScreen.getScreenConfigDetails() != null) {
                        if (selectedScreen.getScreenConfigDetails().getIsActive()) {
                            if (selectedScreen.getScreenConfigDetails().getHasImageBackground() && selectedScreen.getScreenConfigDetails().getImageBackgroundUrl().length() > 0 && selectedScreen.getScreenConfigDetails().getImageBackgroundUrl().startsWith("https://")) {
                                imageBackgroundUrl = selectedScreen.getScreenConfigDetails().getImageBackgroundUrl();
                            }
                            hasTransparentTitleBar = selectedScreen.getScreenConfigDetails().getHasTransparentTitleBar();
                        }
                    }
                }
                // Computed before the animated branch, whose image callback reads it.
                hasHomeScreenVideoBackground = screenConfig.getHasHomeBackgroundVideo()
                        && screenConfig.getHomeBackgroundVideoUrl() != null
                        && !screenConfig.getHomeBackgroundVideoUrl().isEmpty()
                        && screenConfig.getHomeBackgroundVideoUrl().startsWith("http");

                // The global image wins over the animated background; the screen-specific URL, if
                // already set, wins over the global one.
                if (screenConfig.getHasHomescreenBackgroundImage() && !screenConfig.getHomeScreenBackgroundImageUrl().isEmpty() && screenConfig.getHomeScreenBackgroundImageUrl().startsWith("https://")) {
                    if (imageBackgroundUrl == null || imageBackgroundUrl.isEmpty()) {
                        imageBackgroundUrl = screenConfig.getHomeScreenBackgroundImageUrl();
                    }

                    // false tells Utils.setUpVideoBackground that no animated background is being
                    // set up.
                    setUpVideoBackground(screenConfig, false);

                } else if (screenConfig.getHasAnimatedHomeBackground() &&
                        screenConfig.getAnimatedHomeBackgroundImageUrl() != null &&
                        !screenConfig.getAnimatedHomeBackgroundImageUrl().isEmpty() &&
                        screenConfig.getAnimatedHomeBackgroundImageUrl().startsWith("https://")) {
                    setUpAnimatedBackground(screenConfig);

                    setUpVideoBackground(screenConfig, true);
                }
            }
            // A background image replaces the logo and slideshow, so both are hidden; opacity 1.0
            // draws it fully opaque.
            if (!imageBackgroundUrl.isEmpty()) {
                BackgroundImageOptions options = new BackgroundImageOptions();
                options.setBackgroundImageUrl(imageBackgroundUrl);
                options.setBackgroundImageOpacity(1.0);
                ImageUtils.LoadBackgroundImageFromUrl((MainActivity) mActivity, layout, options);
                headerLogo.setVisibility(View.GONE);
                homeScreenSlideshow.setVisibility(View.GONE);
            } else {
                // With no image URL the layout gets the bundled default background.
                if (layout != null) {
                    layout.setBackgroundResource(R.drawable.bg_palm_trees);// Set default one
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Records the URL, loads the wide image with Picasso, and starts a back-and-forth scroll; the
     * holder and scroll view are shown only after the image loads, and a load error leaves them as
     * they were.
     */
    private void setUpAnimatedBackground(ScreenConfig screenConfig) {
        animatedImageBackgroundUrl = screenConfig.getAnimatedHomeBackgroundImageUrl();
        Picasso.get().load(screenConfig.getAnimatedHomeBackgroundImageUrl()).into(horizontalImage, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                // The scroll view is shown unless the title bar is transparent, a video background
                // is configured and the widget layout is off.
                boolean notTrueTransparency = !hasTransparentTitleBar || !hasHomeScreenVideoBackground || Utils.isWidgetLayout(MainActivity.mainActivityInstance);
                animatedBackgroundAndButtonsHolder.setVisibility(View.VISIBLE);
                if (notTrueTransparency)
                    horizontalImageScrollView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Exception e) {
            }
        });

        // Any earlier animator is cancelled so two never drive the same scroll view.
        if (backgroundAnimator != null) {
            backgroundAnimator.cancel();
        }
        // ofInt with one value animates from the current scrollX to the given end, here the scroll
        // view's right edge in its parent; before layout that edge is 0.
        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(horizontalImageScrollView, "scrollX", horizontalImageScrollView.getRight());
        // One pass takes 40 seconds at constant speed from the linear interpolator.
        objectAnimator.setDuration(40000); // Set animation duration in milliseconds
        // INFINITE with REVERSE scrolls forward, then back, and repeats until cancelled.
        objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        objectAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        objectAnimator.setInterpolator(new LinearInterpolator());
        objectAnimator.start();
        backgroundAnimator = objectAnimator;

        // Title and subtitle are shown only when non-empty; otherwise they keep their earlier
        // visibility.
        if (screenConfig.getAnimatedHomeBackgroundTitle() != null && screenConfig.getAnimatedHomeBackgroundTitle().length() > 0) {
            animatedBackgroundTitle.setText(screenConfig.getAnimatedHomeBackgroundTitle());
            animatedBackgroundTitle.setVisibility(View.VISIBLE);
        }
        if (screenConfig.getAnimatedHomeBackgroundSubtitle() != null && screenConfig.getAnimatedHomeBackgroundSubtitle().length() > 0) {
            animatedBackgroundSubtitle.setText(screenConfig.getAnimatedHomeBackgroundSubtitle());
            animatedBackgroundSubtitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks a VideoView and hands the rest to Utils.setUpVideoBackground, which also gets the
     * image scroll view and holder.
     */
    private void setUpVideoBackground(ScreenConfig screenConfig, boolean isAnimatedSetUp) {
        // Runs once until onPause clears the flag, and only when both the own video view and the
        // scroll view exist.
        if (videoBackgroundSetUp || homeBackgroundVideoView == null || horizontalImageScrollView == null) {
            return;
        }

        videoBackgroundSetUp = true;

        /* Use mainHomeBackgroundVideoView as the video background when the title bar is transparent */
        VideoView videoView = homeBackgroundVideoView;
        // A transparent title bar plays the video in the host's view instead of this fragment's.
        if (hasTransparentTitleBar && mainHomeBackgroundVideoView != null) {
            videoView = mainHomeBackgroundVideoView;
        }

        Utils.setUpVideoBackground(MainActivity.mainActivityInstance, screenConfig, isAnimatedSetUp, videoView, horizontalImageScrollView, animatedBackgroundAndButtonsHolder);
    }

    /**
     * The hotel name is written only when no background image URL is set.
     */
    private void updateHotelNameLabel() {
        if (imageBackgroundUrl != null && imageBackgroundUrl.length() > 0) {
            return;
        }
        hotelNameLabel.setText(SingleAppConfig.getInstance().getHotelName());
        hotelNameLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
    }

    /**
     * Runs only when the config shows property contact; the row is filled and shown only after
     * basic property data arrives, and a null object leaves it hidden.
     */
    private void updateHomeScreenPropertyContact() {
        if (!SingleAppConfig.getInstance().getShowPropertyContact()) {
            return;
        }

        PropertyAPI propertyAPI = new PropertyAPI(MainActivity.mainActivityInstance);
        propertyAPI.dataBasic(new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                if (result.getObj() != null) {
                    PropertyBasicInfo propertyBasicInfo = (PropertyBasicInfo) result.getObj();

                    propertyContactDirectionsIcon.setTextColor(Color.parseColor("#E41D24"));
                    propertyContactDirectionsLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_links"));
                    propertyContactCallLabel.setTextColor(SingleAppConfig.getInstance().colorForKey("body_links"));

                    // The address reads "address, city, state zip".
                    propertyContactDirectionsLabel.setText(String.format("%s, %s, %s %s", propertyBasicInfo.getAddress(), propertyBasicInfo.getCity(), propertyBasicInfo.getState(), propertyBasicInfo.getZip()));
                    propertyContactCallLabel.setText(propertyBasicInfo.getPhone());

                    // The lambdas capture this response, so taps use the data from this request.
                    propertyContactDirectionsLabel.setOnClickListener(view -> { goToDirections(propertyBasicInfo); });
                    propertyContactCallLabel.setOnClickListener(view -> { call(propertyBasicInfo); });

                    propertyContactHolder.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void goToDirections(PropertyBasicInfo propertyBasicInfo) {
        // The geo URI searches for address, city and state with the property name in parentheses
        // as the label; startActivity throws ActivityNotFoundException when no app handles it.
        String addressUrl = String.format(Locale.ENGLISH, "geo:0,0?q=%s,%s,%s(%s)", propertyBasicInfo.getAddress(), propertyBasicInfo.getCity(), propertyBasicInfo.getState(), propertyBasicInfo.getName());
        startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(addressUrl)));
    }

    /**
     * The confirmation dialog shows the phone number, and OnCallListener receives the same number
     * for the confirm action.
     */
    private void call(PropertyBasicInfo property) {
        Prompt.showOkCancelDialog(MainActivity.mainActivityInstance, getString(R.string.prompt_confirmation), property.getPhone(), new OnCallListener(MainActivity.mainActivityInstance, property.getPhone()));
    }

    /**
     * A pending skip is used once: the flag is cleared and the method returns without marking the
     * prompt shown, so a later call can still prompt.
     */
    private void determineOnLoadPrompt() {
        if (MainActivity.mainActivityInstance.getSkipLoginPrompt()) {
            MainActivity.mainActivityInstance.setSkipLoginPrompt(false);
            return;
        }
        // The prompt is marked shown before the checks, so it is tried at most once per host even
        // when no redirect follows.
        if (!MainActivity.mainActivityInstance.getOnLoadPromptDisplayed()) {
            MainActivity.mainActivityInstance.setOnLoadPromptDisplayed(true);
            // Login is prompted only when the config asks for it and neither a member login nor a
            // reservation lookup login is active; the item's "/home" link target is passed to the
            // login redirect.
            if (SingleAppConfig.getInstance().getPromptLoginOnLoad() && !Utils.isMemberLogin(MainActivity.mainActivityInstance) && !Utils.isReservationLookupLogin(MainActivity.mainActivityInstance)) {
                MenuItem item = new MenuItem();
                item.setLinkTarget("/home");
                // Set prevent close for hybrid app
                if(SingleAppConfig.getInstance().isHybridApp()){
                    item.setPreventClose(true);
                }
                Utils.redirectToLogin(MainActivity.mainActivityInstance, item);
            }
        }
    }
}
