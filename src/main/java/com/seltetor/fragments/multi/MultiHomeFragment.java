/*
 * Builds the multi-property home screen: once the view is inflated, any stored one-shot redirect
 * is followed, and getData fetches the home menu config and runs a chain of update methods that
 * style the member bar, header, search widget, background image, content blocks and home buttons
 * from MultiAppConfig colors and flags. Every navigation goes through goToComponent, which turns a
 * MultiComponent's custom content id, http link or route string such as "/login" into a web view,
 * a browser launch or another fragment. The search widget shares the fields properties,
 * selectedProperty, startDate and endDate among the spinner listener, the date listeners, validate
 * and search. The properties list is requested only when the search widget or the properties table
 * is enabled, and it feeds both of them.
 */
package com.seltetor.fragments.multi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.MultiAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.managers.CacheManager;
import com.seltetor.models.BackgroundImageOptions;
import com.seltetor.models.ContentBlock;
import com.seltetor.models.MemberInfo;
import com.seltetor.models.MultiComponent;
import com.seltetor.models.MultiHomeMenuConfig;
import com.seltetor.models.MultiProperty;
import com.seltetor.models.Property;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.MultiAppComponentsAPI;
import com.seltetor.sdk.MultiPropertyCategoriesAPI;
import com.seltetor.utils.ImageUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.GDTextView;
import com.seltetor.widgets.dialogs.Progresser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Fragment for the multi-property home screen; the static instance field always refers to the
 * fragment whose view was created most recently.
 */
public class MultiHomeFragment extends BaseFragment {

    /**
     * Set in onAttach and used as the Context for API calls, inflaters and member lookups, and
     * cast to MainActivity to start other fragments, so it must be attached before getData or any
     * click handler runs.
     */
    protected Activity mActivity;
    public static final String Tag = "Multi Home";
    /**
     * Assigned in onCreateView, so getInstance returns null until the first view is created and
     * afterwards returns the latest fragment, not necessarily the one on screen.
     */
    private static MultiHomeFragment instance;
    /**
     * Written only in the home menu success callback; updateImageView reads its background image
     * list, so it must run after this field is set.
     */
    private MultiHomeMenuConfig multiHomeMenuConfig;
    private ImageView multiMainImage;
    private ImageView multiMainLogoImage;
    private TextView multiMainViewSearchBarIcon;
    private TextView multiMainViewSearchBarLabel;
    private LinearLayout multiMainViewSearchbar;
    private RelativeLayout multiMainMemberView;
    private RelativeLayout multiMainParentView;
    private GDTextView multiMainMemberLogInIcon;
    private GDTextView multiMainMemberLogInText;
    private GDTextView multiMainMemberSignInIcon;
    private GDTextView multiMainMemberSignInText;
    private GDTextView multiMainMemberLogOutIcon;
    private GDTextView multiMainMemberLogOutText;
    private GDTextView multiMainMemberInfo;
    private LinearLayout multiMainImageHolder;
    private LinearLayout multiMainMemberLogIn;
    private LinearLayout multiMainMemberSignIn;
    private LinearLayout multiMainMemberLogOut;
    private LinearLayout selectHotelButton;
    private TextView  selectHotelButtonIcon, selectHotelButtonIcon2, selectHotelButtonLabel;
    private RelativeLayout multiMainSearchWidget;
    private ScrollView multiMainScrollView;
    private LinearLayout startDateButton;
    private TextView  startDateButtonIcon, startDateButtonLabel;
    private LinearLayout endDateButton;
    private TextView  endDateButtonIcon, endDateButtonLabel;
    private LinearLayout dateButtonSeparator;
    private LinearLayout searchButton;
    private TextView  searchButtonLabel;
    private LinearLayout contentBlocksContainer;
    private LinearLayout propertiesContainer;
    private Spinner propertySpinner;
    /**
     * Holder for the optional home buttons; only the first two semicolon-separated links in the
     * config can show up as buttons.
     */
    RelativeLayout homeScreenButtonHolder;
    Button homeScreenButton1,homeScreenButton2;
    /// common variables for click listeners
    private View.OnClickListener homeScreenButtonListener;
    /**
     * Tinted only when the properties table is enabled, as a backdrop behind the table rows.
     */
    View backgroundOverlayView;


    /**
     * Stays null until the property request succeeds; then it holds the properties sorted by name,
     * with the synthetic "Search All" entry at index 0 when that option is enabled.
     */
    List<Property> properties = null;
    /**
     * Holds the text of the chosen spinner row; the empty string matches the blank first row,
     * which validate treats as no selection.
     */
    String selectedProperty = "";

    /**
     * Both dates start at the same instant, so compareTo returns 0 and validate's
     * start-not-after-end check passes even if the user never opens a picker.
     */
    private Date startDate = new Date(), endDate = new Date();
    /**
     * Formats the date button labels as the short month name followed by a two-digit day, in the
     * device's default locale.
     */
    private DateFormat dateFormatter = new SimpleDateFormat("MMM dd");

    /**
     * Name given to the synthetic property that carries the app-wide room engine link; search
     * finds it by this exact name.
     */
    private String searchAllOption = "Search All";

    /**
     * Creates the single listener that both home buttons share; homeScreenButtonAction tells the
     * buttons apart by view id.
     */
    public MultiHomeFragment() {
        homeScreenButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeScreenButtonAction(v);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Records the instance, inflates and binds views, then runs checkRedirects before returning
     * the view, so a pending stored link navigates away straight away.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        instance = this;
        // Passing a null root means layout_ attributes on the layout's root element are not
        // applied until the view is attached by the fragment machinery.
        View view = inflater.inflate(R.layout.multi_home, null);
        findViews(view);
        checkRedirects();
        // Asks the main activity for the notification permission each time this view is created.
        MainActivity.mainActivityInstance.requestNotificationsPermission();
        return view;
    }

    /**
     * Binds every widget field; each update method dereferences these fields, so this must run
     * before getData's callback.
     */
    private void findViews(View view) {
        multiMainParentView = (RelativeLayout) view.findViewById(R.id.multiMainParentView);
        multiMainMemberView = (RelativeLayout) view.findViewById(R.id.multiMainMemberView);
        multiMainImage = (ImageView) view.findViewById(R.id.multiMainImage);
        multiMainViewSearchbar = (LinearLayout) view.findViewById(R.id.multiMainViewSearchbar);
        multiMainViewSearchBarIcon = (TextView) view.findViewById(R.id.multiMainViewSearchbarIcon);
        multiMainViewSearchBarLabel = (TextView) view.findViewById(R.id.multiMainViewSearchbarLabel);
        multiMainMemberLogIn = (LinearLayout) view.findViewById(R.id.multiMainMemberLogIn);
        multiMainMemberLogInIcon = (GDTextView) view.findViewById(R.id.multiMainMemberLogInIcon);
        multiMainMemberLogInText = (GDTextView) view.findViewById(R.id.multiMainMemberLogInText);
        multiMainMemberSignIn = (LinearLayout) view.findViewById(R.id.multiMainMemberSignIn);
        multiMainMemberSignInIcon = (GDTextView) view.findViewById(R.id.multiMainMemberSignInIcon);
        multiMainMemberSignInText = (GDTextView) view.findViewById(R.id.multiMainMemberSignInText);
        multiMainMemberLogOut = (LinearLayout) view.findViewById(R.id.multiMainMemberLogOut);
        multiMainMemberLogOutIcon = (GDTextView) view.findViewById(R.id.multiMainMemberLogOutIcon);
        multiMainMemberLogOutText = (GDTextView) view.findViewById(R.id.multiMainMemberLogOutText);
        multiMainMemberInfo = (GDTextView) view.findViewById(R.id.multiMainMemberInfo);
        multiMainImageHolder = (LinearLayout) view.findViewById(R.id.multiMainHeaderImageHolder);
        multiMainLogoImage = (ImageView) view.findViewById(R.id.multiMainHeaderImage);
        // hotel search widget views
        selectHotelButton = (LinearLayout) view.findViewById(R.id.multiMainSelectHotelButton);
        selectHotelButtonIcon = (TextView) view.findViewById(R.id.multiMainSelectHotelButtonIcon);
        selectHotelButtonIcon2 = (TextView) view.findViewById(R.id.multiMainSelectHotelButtonIcon2);
        selectHotelButtonLabel = (TextView) view.findViewById(R.id.multiMainSelectHotelButtonLabel);
        multiMainSearchWidget = (RelativeLayout) view.findViewById(R.id.multiMainSearchWidgetHolder);
        multiMainScrollView = (ScrollView) view.findViewById(R.id.multiMainScrollView);
        startDateButton = (LinearLayout) view.findViewById(R.id.multiMainStartDateButton);
        startDateButtonIcon = (TextView) view.findViewById(R.id.multiMainStartDateButtonIcon);
        startDateButtonLabel = (TextView) view.findViewById(R.id.multiMainStartDateButtonLabel);
        endDateButton = (LinearLayout) view.findViewById(R.id.multiMainEndDateButton);
        endDateButtonIcon = (TextView) view.findViewById(R.id.multiMainEndDateButtonIcon);
        endDateButtonLabel = (TextView) view.findViewById(R.id.multiMainEndDateButtonLabel);
        dateButtonSeparator = (LinearLayout) view.findViewById(R.id.multiMainDateButtonSeparator);
        searchButton = (LinearLayout) view.findViewById(R.id.multiMainSearchButton);
        searchButtonLabel = (TextView) view.findViewById(R.id.multiMainSearchButtonLabel);
        propertySpinner = (Spinner) view.findViewById(R.id.multiMainPropertiesSpinner);
        // spinnerListener is a field initializer, so it already exists when onCreateView runs and
        // the listener is never null here.
        propertySpinner.setOnItemSelectedListener(spinnerListener);
        contentBlocksContainer = view.findViewById(R.id.multiMainContentBlocksContainer);
        propertiesContainer = view.findViewById(R.id.multiMainPropertiesContainer);
        homeScreenButtonHolder = view.findViewById(R.id.multiMainButtonsHolder);
        homeScreenButton1 = view.findViewById(R.id.multiMainButton1);
        homeScreenButton2 = view.findViewById(R.id.multiMainButton2);
        backgroundOverlayView = view.findViewById(R.id.backgroundOverlayView);
    }

    /**
     * Keeps the attaching activity for later use as Context and as the MainActivity that starts
     * fragments.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    /**
     * Requests the home menu configuration and, on success, stores it and runs the update methods
     * in order; updateViews also calls updateSearchWidget, and updateSearchOptions starts a second
     * request whose result fills the spinner and the properties table later.
     */
    @Override
    protected void getData() {
        MultiAppComponentsAPI componentsAPI = new MultiAppComponentsAPI(mActivity);
        componentsAPI.homeMenuItems(new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                // Stored before the update calls because updateImageView reads it straight away.
                multiHomeMenuConfig = (MultiHomeMenuConfig) result.getObj();
                updateViews();
                updateMemberView();
                updateImageView();
                updateMainView();
                updateSearchOptions();
                updateContentBlocks();
                updateHomeScreenButtons();
            }
        }, true);
    }
    private void updateHomeScreenButtons() {

        // Styles both buttons and shows the ones that have a link; the config holds
        // semicolon-separated links and labels matched by position, e.g. links "a;b" with labels
        // "Book" give button 1 "Book" and button 2 the fallback "Button".
        homeScreenButton1.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("common_button_background"));
        homeScreenButton1.setTextColor(MultiAppConfig.getInstance().colorForKey("common_button_text"));
        homeScreenButton1.setOnClickListener(homeScreenButtonListener);

        homeScreenButton2.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("common_button_background"));
        homeScreenButton2.setTextColor(MultiAppConfig.getInstance().colorForKey("common_button_text"));
        homeScreenButton2.setOnClickListener(homeScreenButtonListener);

        // With a null or empty link string, the holder's visibility is left unchanged and neither
        // button is made visible.
        if(MultiAppConfig.getInstance().getHomeScreenButtonLink() != null && MultiAppConfig.getInstance().getHomeScreenButtonLink().length() > 0){
            String links[] = MultiAppConfig.getInstance().getHomeScreenButtonLink().split(";");
            // Starts empty so that every link without a matching label falls back to "Button".
            List<String> labels = new ArrayList<>();

            if(MultiAppConfig.getInstance().getHomeScreenButtonLabel() != null &&
                    MultiAppConfig.getInstance().getHomeScreenButtonLabel().length() > 0){
                labels = new ArrayList<>(Arrays.asList(MultiAppConfig.getInstance().getHomeScreenButtonLabel().split(";")));
            }

            // String.split drops trailing empty strings, so a value of just ";" yields zero links
            // and the holder stays as it was.
            if(links.length > 0){
                homeScreenButtonHolder.setVisibility(View.VISIBLE);
            }

            for (int i = 0; i < links.length; i++) {

                // Empty segments are skipped by position, e.g. ";b" leaves button 1 hidden and
                // shows button 2 with the second label.
                if(links[i].length() > 0){

                    String label;
                    if(i < labels.size()){
                         label = labels.get(i);
                    }else{
                        label="Button";
                    }

                    // Only indices 0 and 1 have a button; a third or later link is ignored.
                    switch (i){
                        case 0:
                            homeScreenButton1.setText(label);
                            homeScreenButton1.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            homeScreenButton2.setText(label);
                            homeScreenButton2.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }

            // Compares the raw split length, so "a;" also counts as one link because of the
            // dropped trailing empty string.
            if(links.length == 1){
                // With one link, button 1 is centered and stretched to full width with
                // large_padding side margins, and the rules that place it beside button 2 are
                // removed.
                RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) homeScreenButton1.getLayoutParams());
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                params.removeRule(RelativeLayout.LEFT_OF);
                params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);

                params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                int margin = (int)MainActivity.mainActivityInstance.getResources().getDimension(R.dimen.large_padding);
                params.setMargins(margin,0,margin,0);
                homeScreenButton1.setLayoutParams(params);
            }
        }
    }

    /**
     * Re-splits the configured links on every click and picks the entry by the clicked button's
     * id, then routes a component that carries only that link through goToComponent.
     */
    public void homeScreenButtonAction(View v ){

        int id = v.getId();
        String links[] = MultiAppConfig.getInstance().getHomeScreenButtonLink().split(";");
        String link = "";
        switch (id){
            case R.id.multiMainButton1:
                link = links[0];
                break;
            case R.id.multiMainButton2:
                link = links[1];
                break;
        }

        MultiComponent component = new MultiComponent();
        component.setTargetLink(link);

         // goToComponent never reads its View argument, so a fresh View is enough here.
         goToComponent(new View(MainActivity.mainActivityInstance), component);

    }

    /**
     * Applies colors, icon characters and labels to the member bar and bottom search bar; when
     * member features are off it hides the member bar and may show a header logo with the
     * triple-tap cache reset attached.
     */
    private void updateViews() {

        if(!MultiAppConfig.getInstance().getDisplayMemberFeatures()){
            multiMainMemberView.setVisibility(RelativeLayout.GONE);


            if(MultiAppConfig.getInstance().getHomeScreenImagePath() != null && MultiAppConfig.getInstance().getHomeScreenImagePath().length() > 0){

                // Only paths starting with "http" are loaded; any other value leaves the header
                // image holder as it was.
                if (MultiAppConfig.getInstance().getHomeScreenImagePath().startsWith("http")) {
                    // If loading throws, the exception is swallowed and the holder is not made
                    // visible, but the screen carries on.
                    try {
                        ImageUtils.LoadImageFromUrl(MainActivity.mainActivityInstance, multiMainLogoImage, MultiAppConfig.getInstance().getHomeScreenImagePath());
                        multiMainImageHolder.setVisibility(LinearLayout.VISIBLE);
                    }catch (Exception ex ){}


                    // The tap detector is attached whether or not the load call succeeded.
                    detectCacheClearAttempt(multiMainLogoImage, mActivity);
                }
            }
        }

        // The bottom search bar is hidden when the search widget replaces it or when the config
        // asks to hide it.
        if(MultiAppConfig.getInstance().getDisplaySearchWidget() || MultiAppConfig.getInstance().getHideBottomSearchBar()){
            multiMainViewSearchbar.setVisibility(LinearLayout.GONE);
        }

        multiMainMemberView.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("title_bar_background"));

        // Html.fromHtml turns each character reference into a single character that the icon view
        // draws.
        multiMainMemberLogInIcon.setText(Html.fromHtml("&#xe019;"));
        multiMainMemberLogInIcon.setTextColor(MultiAppConfig.getInstance().colorForKey("title_bar_text"));
        multiMainMemberLogInText.setText("Login");
        multiMainMemberLogInText.setTextColor(MultiAppConfig.getInstance().colorForKey("title_bar_text"));
        multiMainMemberSignInIcon.setText(Html.fromHtml("&#xe022;"));
        multiMainMemberSignInIcon.setTextColor(MultiAppConfig.getInstance().colorForKey("title_bar_text"));
        multiMainMemberSignInText.setText("Sign Up");
        multiMainMemberSignInText.setTextColor(MultiAppConfig.getInstance().colorForKey("title_bar_text"));
        multiMainMemberLogOutIcon.setText(Html.fromHtml("&#xe01d;"));
        multiMainMemberLogOutIcon.setTextColor(MultiAppConfig.getInstance().colorForKey("title_bar_text"));
        multiMainMemberLogOutText.setText("Log Out");
        multiMainMemberLogOutText.setTextColor(MultiAppConfig.getInstance().colorForKey("title_bar_text"));
        multiMainMemberInfo.setTextColor(MultiAppConfig.getInstance().colorForKey("title_bar_text"));

        multiMainViewSearchbar.setBackgroundColor(Color.BLACK);

        multiMainViewSearchBarIcon.setTextColor(Color.WHITE);
        multiMainViewSearchBarIcon.setText(Html.fromHtml("&#xe01f;"));

        multiMainViewSearchBarLabel.setTextColor(Color.WHITE);
        multiMainViewSearchBarLabel.setText(R.string.find_a_hotel);

        // The bottom search bar routes through goToComponent's "/multi-search" case.
        multiMainViewSearchbar.setOnClickListener(new MultiHomeOnClickListener("/multi-search", 0));

        multiMainImageHolder.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("title_bar_background"));

        if (MultiAppConfig.getInstance().getDisplayPropertiesTable()) {
            // An alpha of 240 out of 255 makes the overlay about 94% opaque.
            backgroundOverlayView.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("properties_table_background"));
            backgroundOverlayView.getBackground().setAlpha(240);
        }

        // Runs last, so the widget gets its own colors after the shared header styling above.
        updateSearchWidget();
    }

    /**
     * Returns early when the widget is disabled, leaving its visibility as set in the layout;
     * otherwise it shows the widget and wires the hotel, date and search buttons.
     */
    private void updateSearchWidget() {

        if (!MultiAppConfig.getInstance().getDisplaySearchWidget()) {

            return;
        }else{
            multiMainSearchWidget.setVisibility(View.VISIBLE);
        }

        selectHotelButton.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("search_widget_background"));
        // setAlpha acts on the ColorDrawable that setBackgroundColor just installed; 190 out of
        // 255 is about 75% opaque.
        selectHotelButton.getBackground().setAlpha(190);

        selectHotelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the spinner's dropdown in code, so the visible button acts as the
                // spinner's trigger.
                propertySpinner.performClick();
            }
        });


        selectHotelButtonIcon.setTextColor(MultiAppConfig.getInstance().colorForKey("search_widget_icon_color"));
        selectHotelButtonIcon.setText(Html.fromHtml("&#xe01f;"));

        selectHotelButtonIcon2.setTextColor(MultiAppConfig.getInstance().colorForKey("search_widget_icon_color"));
        selectHotelButtonIcon2.setText(Html.fromHtml("&#xf153;"));


        selectHotelButtonLabel.setTextColor(MultiAppConfig.getInstance().colorForKey("search_widget_icon_color"));
        selectHotelButtonLabel.setText(R.string.multi_search_widget_select_hotel_label);

        startDateButton.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("search_widget_background"));
        startDateButton.getBackground().setAlpha(190);

        startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // true selects the start-date branch and startDateListener.
                showDatePicker(true);
            }
        });

        startDateButtonIcon.setTextColor(MultiAppConfig.getInstance().colorForKey("search_widget_icon_color"));
        startDateButtonIcon.setText(Html.fromHtml("&#xe31f;"));

        startDateButtonLabel.setTextColor(MultiAppConfig.getInstance().colorForKey("search_widget_icon_color"));
        startDateButtonLabel.setText(R.string.multi_search_widget_startDate);

        endDateButton.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("search_widget_background"));
        endDateButton.getBackground().setAlpha(190);

        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showDatePicker(false);
            }
        });

        endDateButtonIcon.setTextColor(MultiAppConfig.getInstance().colorForKey("search_widget_icon_color"));
        endDateButtonIcon.setText(Html.fromHtml("&#xe31f;"));

        endDateButtonLabel.setTextColor(MultiAppConfig.getInstance().colorForKey("search_widget_icon_color"));
        endDateButtonLabel.setText(R.string.multi_search_widget_endDate);

        dateButtonSeparator.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("search_widget_background"));
        dateButtonSeparator.getBackground().setAlpha(190);

        // The search button uses the shared button colors and is left fully opaque.
        searchButton.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("common_button_background"));

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                search();
            }
        });

        searchButtonLabel.setTextColor(MultiAppConfig.getInstance().colorForKey("common_button_text"));
        searchButtonLabel.setText(R.string.search_hint);

    }

    /**
     * Shows login and sign-up when no member is stored, and logout plus the greeting otherwise;
     * INVISIBLE keeps each view's space so the bar's layout does not shift between states.
     */
    private void updateMemberView() {
        if (Utils.isMemberLogin(mActivity)) {
            multiMainMemberLogIn.setVisibility(View.INVISIBLE);
            multiMainMemberSignIn.setVisibility(View.INVISIBLE);
            multiMainMemberLogOut.setVisibility(View.VISIBLE);
            multiMainMemberInfo.setVisibility(View.VISIBLE);
            MemberInfo member = Utils.getMember(mActivity);
            // Formats the greeting from the "hi" string, first name and loyalty level, e.g. a "Hi"
            // string, first name "Alex" and level "Gold" give "Hi Alex | Gold".
            multiMainMemberInfo.setText(String.format(mActivity.getString(R.string.hi) + " %s | %s", member.getMemberDetail().getMemberFirstName(), member.getMemberDetail().getMemberLoyaltyLevel()));
        }else{
            multiMainMemberLogIn.setVisibility(View.VISIBLE);
            multiMainMemberSignIn.setVisibility(View.VISIBLE);
            multiMainMemberLogOut.setVisibility(View.INVISIBLE);
            multiMainMemberInfo.setVisibility(View.INVISIBLE);
            multiMainMemberInfo.setText("");
        }

        // Listeners are created again on every call; tapping the greeting goes to "/login", which
        // opens the member edit page when a member is logged in.
        multiMainMemberInfo.setOnClickListener(new MultiHomeOnClickListener("/login", 0));
        multiMainMemberLogIn.setOnClickListener(new MultiHomeOnClickListener("/login",0));
        multiMainMemberLogOut.setOnClickListener(new MultiHomeOnClickListener("/logout",0));
        multiMainMemberSignIn.setOnClickListener(new MultiHomeOnClickListener("/signup",0));

        // Clears all WebView cookies asynchronously each time the member bar refreshes; the
        // callback only logs whether any cookie was removed.
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                Log.d("ContentValues", "Cookie removed: " + value);
            }
        });
    }

    /**
     * Picks one background image at random and loads it into the main image; it returns early on a
     * null or empty list because Random.nextInt(0) would throw.
     */
    private void updateImageView() {

        if (multiHomeMenuConfig.getBackgroundImages() == null || multiHomeMenuConfig.getBackgroundImages().size() == 0) {
            return;
        }

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.multi_app_background)
                .showImageOnFail(R.drawable.multi_app_background)
                .showImageOnLoading(R.drawable.multi_app_background)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // nextInt(size) yields 0 to size minus 1, e.g. three images give index 0, 1 or 2.
        int bgImageIndex = new Random().nextInt(multiHomeMenuConfig.getBackgroundImages().size());
        String imageToLoad = multiHomeMenuConfig.getBackgroundImages().get(bgImageIndex);
        BackgroundImageOptions backgroundImageOptions = new BackgroundImageOptions();
        backgroundImageOptions.setBackgroundImageUrl(imageToLoad);
        // Opacity 1.0 draws the chosen background fully opaque.
        backgroundImageOptions.setBackgroundImageOpacity(1.0);

        ImageUtils.LoadBackgroundImageFromUrl((MainActivity)getActivity(), multiMainImage, backgroundImageOptions);
    }

    /**
     * Reports "Multi Home" as this screen's name.
     */
    @Override
    public String getScreenName() {
        return Tag;
    }

    /**
     * Resolves a component in a fixed order: a positive custom content id opens a type 3 web view,
     * then an http link opens the browser or a web view, then known route strings pick a fragment
     * or action, and any other string does nothing.
     */
    public void goToComponent(View v, MultiComponent component) {
        Bundle bundle = new Bundle();
        int customId = component.getCustomContentId();
        String targetLink = component.getTargetLink();

        // A custom id wins unless the link is "/login" and a member is logged in, e.g. id 12 with
        // link "/login" while logged in skips to the switch so the member edit page opens instead.
        if (customId > 0 && !(targetLink.equalsIgnoreCase("/login") && Utils.isMemberLogin(mActivity))) {

            bundle.putInt("customId", customId);
            bundle.putString("title", component.getComponentName());
            bundle.putInt("type", 3); //WEBVIEW TYPE IS 3
            ((MainActivity) mActivity).startFragment(new MultiWebViewFragment(), Tag, null, bundle, "multi");

            return;
        }

        // External links open in the system browser when the component asks for it, otherwise in a
        // web view titled and tagged with the component name.
        if (targetLink.startsWith("http")) {
            if(component.getOpenInSystemBrowser()) {
                Utils.goToWebsite(mActivity, component.getTargetLink());
                return;
            }

            bundle.putString("title", component.getComponentName());
            bundle.putInt("type", 3); //WEBVIEW TYPE IS 3
            bundle.putString("link", component.getTargetLink());
            ((MainActivity) mActivity).startFragment(new MultiWebViewFragment(), component.getComponentName(), null, bundle, "multi");

            return;
        }

        // The switch compares route strings case-sensitively, unlike the equalsIgnoreCase check
        // above, so "/Login" only matches the earlier check and not this case.
        switch (targetLink) {
            case "/signup":

                bundle.putString("title", "Member Portal");
                bundle.putString("link",MultiAppConfig.getInstance().getMemberSignupLink());
                bundle.putInt("type", 1); //WEBVIEW TYPE IS 1
                ((MainActivity) mActivity).startFragment(new MultiWebViewFragment(), Tag, null, bundle,"multi");

                break;
            case "/login":

                bundle.putString("title", "");
                if (Utils.isMemberLogin(mActivity)) {
                    // A logged-in member gets a type 2 web view on their edit link, while guests
                    // get the type 1 login page.
                    bundle.putInt("type", 2);
                    bundle.putString("link",Utils.getMember(mActivity).getMemberDetail().getMemberEditLink());
                } else {
                    bundle.putInt("type", 1); //WEBVIEW TYPE IS 1
                    bundle.putString("link",MultiAppConfig.getInstance().getMemberLoginLink());
                }
                ((MainActivity) mActivity).startFragment(new MultiWebViewFragment(), Tag, null, bundle,"multi");

                break;
            case "/logout":
                // Logging out clears the stored member and refreshes the bar in place, with no
                // navigation.
                Utils.clearMember(mActivity);
                updateMemberView();

                break;
            case "/multi-contact-list":
                ((MainActivity) mActivity).startFragment(new MultiHotelContactListFragment(), "Multi Hotels Contact List", null, null,"multi");

                break;
            case "/hotels-near-me":
                ((MainActivity) mActivity).startFragment(new MultiHotelsNearMeFragment(), "Multi Hotels Near Me", null, null,"multi");

                break;
            case "/hotel-directory":
                ((MainActivity) mActivity).startFragment(new MultiHotelDirectoryFragment(), "Multi Hotel Directory", null, null,"multi");

                break;
            case "/multi-search":
                ((MainActivity) mActivity).startFragment(new MultiHotelSearchFragment(), "Multi Hotel Search", null, null,"multi");

                break;
            case "/multi-digital-key":
                ((MainActivity) mActivity).startFragment(new MultiDigitalKeySelectPropertyFragment(), "Digital Key", null, null,"multi");

                break;
            case "/multi-express-check-in":
                ((MainActivity) mActivity).startFragment(new MultiCheckInSelectPropertyFragment(), "Choose Your Property", null, null,"multi");

                break;
            case "/multi-book":
                ((MainActivity) mActivity).startFragment(new MultiBookSelectPropertyFragment(), "Choose Your Property", null, null,"multi");

                break;
            case "/multi-reservation":
                ((MainActivity) mActivity).startFragment(new MultiReservationSelectPropertyFragment(), "Choose Your Property", null, null,"multi");

                break;
        }
    }

    private void updateMainView() {}

    /**
     * Follows a one-shot redirect stored in shared preferences; a non-empty "linkToLoad" takes
     * precedence over a positive "customIdToLoad".
     */
    private void checkRedirects() {

        if (Utils.getSharePersistent(MainActivity.mainActivityInstance, "linkToLoad") != null && Utils.getSharePersistent(MainActivity.mainActivityInstance, "linkToLoad").length() > 0) {
            MultiComponent component = new MultiComponent();
            component.setTargetLink(Utils.getSharePersistent(MainActivity.mainActivityInstance, "linkToLoad"));
            // Cleared before navigating so that recreating the view does not follow the same link
            // again.
            Utils.saveSharePersistent(MainActivity.mainActivityInstance, "linkToLoad", null);
            goToComponent(new View(MainActivity.mainActivityInstance), component);
        }else if(Utils.getSharePersistentInt(MainActivity.mainActivityInstance,"customIdToLoad") > 0){

            MultiComponent component = new MultiComponent();
            component.setCustomContentId(Utils.getSharePersistentInt(MainActivity.mainActivityInstance,"customIdToLoad"));
            // Reset to 0, which the greater-than-0 check above treats as no pending id.
            Utils.saveSharePersistentInt(MainActivity.mainActivityInstance,"customIdToLoad",0);
            goToComponent(new View(MainActivity.mainActivityInstance), component);
        }
    }

    /**
     * Inner class so onClick can call the enclosing fragment's goToComponent; it fixes its link
     * and custom id when constructed.
     */
    public class MultiHomeOnClickListener implements View.OnClickListener {
        private String link;
        private int customContentId;

        public MultiHomeOnClickListener(String link, int customContentId) {
            this.link = link;
            this.customContentId = customContentId;
        }

        @Override
        public void onClick(View v) {
            MultiComponent component = new MultiComponent();
            component.setTargetLink(link);
            component.setCustomContentId(customContentId);
            goToComponent(v, component);
        }
    }

    /**
     * Hides the container when blocks are disabled or absent; otherwise it inflates one frame per
     * configured block and sets the container's height explicitly to a running tally.
     */
    private void updateContentBlocks() {

        if (!MultiAppConfig.getInstance().getDisplayCustomContentBlocks()
                || MultiAppConfig.getInstance().getContentBlocks() == null
                || MultiAppConfig.getInstance().getContentBlocks().size() == 0) {

            contentBlocksContainer.setVisibility(View.GONE);

            return;
        }

        List<ContentBlock> contentBlocks = MultiAppConfig.getInstance().getContentBlocks();

        // Clears earlier frames so a repeated call does not duplicate the blocks.
        if(contentBlocksContainer.getChildCount() > 0){
            contentBlocksContainer.removeAllViews();
        }

        LayoutInflater inflater = LayoutInflater.from(mActivity);

        int blockHeight = 0;

        // Tally example: a full block followed by a half block gives 620 + 370 = 990 pixels.
        for (int i = 0; i < contentBlocks.size(); i++) {

            final ContentBlock block = contentBlocks.get(i);

            // block height plus its vertical margins
            blockHeight += block.getIsHalf() ? 370 : 620;


            // With a null root the frame has no layout params until addView gives it the
            // container's defaults, which is why sizing happens after addView.
            FrameLayout frameLayout = (FrameLayout) inflater.inflate(R.layout.multi_content_block, null, false);
            ImageView imageView = (ImageView)frameLayout.findViewById(R.id.multi_content_block_image);
            GDTextView textView = (GDTextView)frameLayout.findViewById(R.id.multi_content_block_text);

            // Only http image URLs are loaded; when a block also has text, the "Custom Image"
            // description is replaced by the text.
            if (block.getContentBlockBackgroundImageUrl() != null && block.getContentBlockBackgroundImageUrl().startsWith("http")) {

                Picasso.get()
                        .load(block.getContentBlockBackgroundImageUrl())
                        .placeholder(R.drawable.multi_app_listing_background)
                        .into(imageView);

                imageView.setVisibility(View.VISIBLE);
                frameLayout.setContentDescription("Custom Image");
            }


            if (block.getContentBlockText() != null && block.getContentBlockText().length() > 0) {

                // Html.fromHtml renders markup in the block text, while the content description
                // receives the raw string, tags included.
                textView.setText(Html.fromHtml(block.getContentBlockText()));
                textView.setVisibility(View.VISIBLE);
                frameLayout.setContentDescription(block.getContentBlockText());
            }

            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Taps on a block without a link are ignored; the block is final so the
                    // listener can capture it.
                    if(block.getContentBlockLink() != null && block.getContentBlockLink().length() > 0){

                        MultiComponent component = new MultiComponent();
                        component.setTargetLink(block.getContentBlockLink());

                        goToComponent(v, component);
                    }
                }
            });

            // Adding to the LinearLayout gives the frame LinearLayout.LayoutParams, a
            // MarginLayoutParams subclass, which makes the cast below valid.
            contentBlocksContainer.addView(frameLayout);

            ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
            // Heights are raw pixels, not dp: 600 for a full block and 350 for a half block.
            params.height = !block.getIsHalf() ? 600 : 350;
            frameLayout.setLayoutParams(params);

            ViewGroup.MarginLayoutParams listingMarginParams = (ViewGroup.MarginLayoutParams) frameLayout.getLayoutParams();
            // Each block gets a 20-pixel top margin, and every block except the last also gets a
            // 20-pixel bottom margin.
            listingMarginParams.setMargins(0, 20, 0, i == contentBlocks.size() - 1 ? 0 : 20);
            frameLayout.setLayoutParams(listingMarginParams);
            frameLayout.requestLayout();
        }

        // The summed tally is applied as the container's fixed height.
        ViewGroup.LayoutParams layoutParams = contentBlocksContainer.getLayoutParams();
        layoutParams.height = blockHeight;
        contentBlocksContainer.setLayoutParams(layoutParams);
        contentBlocksContainer.requestLayout();

    }

    /**
     * Skips the request and makes the scroll view transparent when neither the widget nor the
     * table is shown; otherwise it loads the properties, sorts them, adds the optional "Search
     * All" entry, and fills the spinner and the table.
     */
    private void updateSearchOptions(){

        if(!MultiAppConfig.getInstance().getDisplaySearchWidget() && !MultiAppConfig.getInstance().getDisplayPropertiesTable()){

            multiMainScrollView.setBackgroundColor(Color.TRANSPARENT);
            return;
        }

        MultiPropertyCategoriesAPI propertyCategoriesAPI = new MultiPropertyCategoriesAPI(MainActivity.mainActivityInstance);
        propertyCategoriesAPI.properties(0, 0.0, 0.0, "", new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {

                MultiProperty mp = (MultiProperty) result.getObj();
                properties = mp.getProperties();

                // String.compareTo is case-sensitive, so uppercase names sort before lowercase
                // ones, e.g. "Zeta" comes before "alpha".
                Collections.sort(properties, new Comparator<Property>() {
                    @Override
                    public int compare(Property p1, Property p2) {
                        return p1.getName().compareTo(p2.getName());
                    }
                });


                // Added after sorting so it sits at index 0 of the list and leads the table; it
                // carries only a name and the app-wide room engine link.
                if(MultiAppConfig.getInstance().getDisplaySearchAllOption()) {
                    Property p = new Property();
                    p.setName(searchAllOption);
                    p.setRoomEngineLink(MultiAppConfig.getInstance().getRoomEngineLink());
                    properties.add(0,p);
                }
                setUpSpinnerData();
                updatePropertiesTable();
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                // Failure only defers to the default callback, so properties stays null and
                // neither the spinner nor the table is filled.
                super.onFailure(errorCode, errorMsg);
            }
        });
    }

    /**
     * Fills the spinner with sorted names plus a leading blank row; the reverse, add, reverse
     * steps put the blank first, e.g. ["B","A"] sorts to ["A","B"], reverses to ["B","A"], grows
     * to ["B","A",""] and reverses to ["","A","B"].
     */
    private void setUpSpinnerData (){

        final ArrayList<String> names = new ArrayList<>();

        for (int i = 0; i < properties.size(); i++) {

            names.add(properties.get(i).getName());
        }

        // This sort places "Search All" among the other names by its spelling rather than first.
        Collections.sort(names);
        Collections.reverse(names);
        names.add("");
        Collections.reverse(names);

        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(MainActivity.mainActivityInstance, android.R.layout.simple_spinner_dropdown_item, names);
        propertySpinner.setAdapter(adapter);

    }
    /**
     * Copies the chosen row's text into selectedProperty; the blank row restores the default hotel
     * prompt on the button.
     */
    AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            selectedProperty = parent.getItemAtPosition(position).toString();

            if(selectedProperty.length() > 0) {
                selectHotelButtonLabel.setText(selectedProperty);
            }else{
                selectHotelButtonLabel.setText(R.string.multi_search_widget_select_hotel_label);
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Rebuilds one directory row per property, including a "Search All" entry when present; it
     * hides the container when the list is missing or the table is disabled.
     */
    private void updatePropertiesTable() {

        if (properties == null || !MultiAppConfig.getInstance().getDisplayPropertiesTable()) {
            propertiesContainer.setVisibility(View.GONE);
            return;
        }

        // Removes earlier rows so a repeated load does not duplicate them.
        if(propertiesContainer.getChildCount() > 0){
            propertiesContainer.removeAllViews();
        }

        LayoutInflater inflater = LayoutInflater.from(mActivity);

        for (final Property property : properties) {

            final View view = inflater.inflate(R.layout.multi_hotel_directory_property, null, false);

            ImageView mainImage = view.findViewById(R.id.directory_property_main_image);
            LinearLayout infoContainer = view.findViewById(R.id.property_info_container);
            GDTextView propertyName = view.findViewById(R.id.directory_property_name);
            GDTextView propertyLocation = view.findViewById(R.id.directory_property_address);
            GDTextView propertyDistance = view.findViewById(R.id.directory_property_distance);

            RelativeLayout propertyPriceContainer = view.findViewById(R.id.property_price_container);
            GDTextView propertyPrice = view.findViewById(R.id.property_price);

            RelativeLayout propertyRatingContainer = view.findViewById(R.id.property_rating_container);
            ImageView ratingImageView = view.findViewById(R.id.rating_image);
            GDTextView ratingNumber = view.findViewById(R.id.rating_text);
            GDTextView ratingHeading = view.findViewById(R.id.rating_heading);

            LinearLayout propertyPriceRatingContainer = view.findViewById(R.id.property_price_rating_container);

            GDTextView propertyStrtingFrom = view.findViewById(R.id.property_starting_from);
            GDTextView propertyCurrency = view.findViewById(R.id.property_price_currency);

            TextView directoryPropertyFooter = view.findViewById(R.id.directory_property_footer);

            propertyPriceRatingContainer.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_background"));
            // An alpha of 220 out of 255 makes the info panels about 86% opaque over the listing
            // image.
            propertyPriceRatingContainer.getBackground().setAlpha(220);

            infoContainer.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_background"));
            infoContainer.getBackground().setAlpha(220);

            propertyStrtingFrom.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
            propertyPrice.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
            propertyCurrency.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
            ratingNumber.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
            ratingHeading.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));


            Picasso.get()
                    .load(property.getListingImage())
                    .placeholder(R.drawable.multi_app_listing_background)
                    .into(mainImage);

            propertyName.setText(property.getName());
            // Shows "City, State", but hides the line when the city is null or empty, so a state
            // alone is never shown.
            propertyLocation.setText(property.getCity() + ", " + property.getState());
            // The distance field is always hidden on this screen.
            propertyDistance.setVisibility(View.GONE);

            propertyName.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
            propertyLocation.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));
            propertyDistance.setTextColor(MultiAppConfig.getInstance().colorForKey("directory_property_info_text"));


            if(property.getCity() == null || property.getCity().length() == 0){
                propertyLocation.setVisibility(View.GONE);
            }

            // The price shows only when its flag is set and a value exists; toBigInteger drops the
            // fraction, e.g. 129.99 shows "129".
            if(property.getShowPrice() && property.getPrice() != null){

                propertyPrice.setText(property.getPrice().toBigInteger().toString());
                propertyCurrency.setText(property.getCurrency());
                propertyPriceContainer.setVisibility(View.VISIBLE);
            }

            if(property.getShowRating()){

                Picasso.get()
                        .load(property.getRatingImageUrl())
                        .into(ratingImageView);

                // Joins the review count and the reviews string, e.g. 42 gives "42" followed by a
                // space and that string, underlined over its whole length.
                String strRating = property.getRatingReviewsNumber() + " " + mActivity.getString(R.string.reviews);
                SpannableString spanString = new SpannableString(strRating);
                spanString.setSpan(new UnderlineSpan(), 0, strRating.length(), 0);
                ratingNumber.setText(spanString);

                ratingNumber.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Only http rating links are followed, so they always take goToComponent's
                        // external-link branch.
                        if(property.getRatingLink() != null
                                && property.getRatingLink().length() > 0
                                && property.getRatingLink().startsWith("http")){

                            MultiComponent component = new MultiComponent();
                            component.setTargetLink(property.getRatingLink());
                            goToComponent(v, component);
                        }
                    }
                });

                propertyRatingContainer.setVisibility(View.VISIBLE);
            }

            // Tapping a row asks MainActivity to configure the single-property app for that
            // property's client name.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((MainActivity) mActivity).ConfigureSingleApp(property.getClientName(), false);
                }
            });

            directoryPropertyFooter.setBackgroundColor(MultiAppConfig.getInstance().colorForKey("properties_table_background"));

            propertiesContainer.addView(view);

        }
    }

    /**
     * Opens a date dialog seeded with the current start or end date and capped at two years from
     * now; the chosen listener updates the matching field.
     */
    private void showDatePicker(boolean start) {

        Calendar now = Calendar.getInstance();
        // Apache Commons Lang adds two calendar years to the current time.
        Date maxDateAsDate = DateUtils.addYears(new Date(), 2);

        if (start) {
            now.setTime(startDate);

            // Calendar.MONTH is zero-based, which matches the month argument DatePickerDialog
            // expects.
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), startDateListener, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.getDatePicker().setMaxDate(maxDateAsDate.getTime());
            datePickerDialog.show();

        } else {

            now.setTime(endDate);
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), endDateListener, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.getDatePicker().setMaxDate(maxDateAsDate.getTime());
            datePickerDialog.show();
        }

    }

    /**
     * Sets the start date to the chosen day at 00:00 and resets the end to the following day, so
     * picking a start always gives a one-night range, and both labels update.
     */
    DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

            Calendar tempCalendar = Calendar.getInstance();
            // The five-argument set leaves seconds and milliseconds at their current values, so
            // two dates built this way can differ below the minute.
            tempCalendar.set(year, monthOfYear, dayOfMonth, 0, 0);

            startDate = tempCalendar.getTime();
            endDate = DateUtils.addDays(startDate, 1);

            startDateButtonLabel.setText(dateFormatter.format(startDate));
            endDateButtonLabel.setText(dateFormatter.format(endDate));
        }
    };

    /**
     * Changes only the end date; validate rejects an end that falls before the start.
     */
    DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

            Calendar tempCalendar = Calendar.getInstance();
            tempCalendar.set(year, monthOfYear, dayOfMonth, 0, 0);

            endDate = tempCalendar.getTime();
            endDateButtonLabel.setText(dateFormatter.format(endDate));
        }
    };

    /**
     * After validation, finds the property whose name exactly matches the selection, fills its
     * room engine link with formatted dates and routes it; the progress dialog is closed as soon
     * as routing returns.
     */
    private void search() {

        if (validate()) {
            Progresser.show(getActivity(), getString(R.string.prompt_getting_data));

            Property p = null;

            // properties is non-null here because a non-empty selection can only come from spinner
            // rows built from it.
            for (int i = 0; i < properties.size(); i++) {

                if (properties.get(i).getName().equals(selectedProperty)) {
                    p = properties.get(i);
                    break;
                }
            }

            if(p != null){

                // Defaults to a month/day/four-digit-year pattern with slashes; a non-empty
                // configured pattern replaces it.
                DateFormat format = new SimpleDateFormat("MM/dd/yyyy");

                if(MultiAppConfig.getInstance().getDateFormat() != null
                        && MultiAppConfig.getInstance().getDateFormat().length() > 0){

                    format = new SimpleDateFormat(MultiAppConfig.getInstance().getDateFormat());
                }

                String startDateString = format.format(startDate);
                String endDateString = format.format(endDate);
                // String.replace substitutes every occurrence of each placeholder, e.g. a link
                // containing checkin={checkin} receives the formatted start date there.
                String link = p.getRoomEngineLink().replace("{checkin}", startDateString).replace("{checkout}", endDateString);

                MultiComponent component = new MultiComponent();
                component.setTargetLink(link);
                // The browser flag matters only for http links, since goToComponent checks it in
                // that branch alone.
                component.setOpenInSystemBrowser(MultiAppConfig.getInstance().getSearchWidgetOpenInSystemBrowser());

                goToComponent(new View(MainActivity.mainActivityInstance), component);
            }

            Progresser.close();
        }
    }

    /**
     * Reports the first failing rule: an empty selection first, then a start after the end; equal
     * dates pass because compareTo returns 0.
     */
    private boolean validate() {
        String message;

        if (selectedProperty == null || selectedProperty.length() == 0) {

            message = MainActivity.mainActivityInstance.getString(R.string.multi_search_fill_all_correctly);
        } else if (startDate.compareTo(endDate) > 0) {
            message = MainActivity.mainActivityInstance.getString(R.string.multi_search_start_before_end);
        } else {
            message = "";
        }

        // An empty message means every rule passed.
        if (message != null && message.length() > 0) {

            showAlert(message);

            return false;
        }

        return true;
    }

    /**
     * Shows the message, parsed as HTML, in a Material alert whose OK button does nothing beyond
     * the dialog's default dismissal.
     */
    private void showAlert(final String message) {
        new AlertDialog.Builder(MainActivity.mainActivityInstance, android.R.style.Theme_Material_Dialog_Alert)
                .setMessage(Html.fromHtml(message))
                .setPositiveButton(MainActivity.mainActivityInstance.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }


    /**
     * May return null before any view has been created.
     */
    public static MultiHomeFragment getInstance() {
        return instance;
    }

    /**
     * Attaches a touch listener that counts finger releases; on the third it clears the cache,
     * resets the count, reloads the app config and then starts a fresh home fragment.
     */
    public static void detectCacheClearAttempt(View view, final Context context) {

        view.setOnTouchListener(new View.OnTouchListener() {
            Handler mHandler = new Handler();
            // The count resets only when it reaches three, so the three releases need not come in
            // quick succession.
            int numberOfTaps = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mHandler.removeCallbacksAndMessages(null);

                    // a triple tap clears the cache and reloads the config
                    if (++numberOfTaps == 3) {

                        CacheManager.clearCache(context);
                        numberOfTaps = 0;
                        // The restart runs in the config's callback, so the new fragment sees the
                        // reloaded config.
                        MultiAppConfig.getInstance().populateMultiAppConfig(context, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {

                                // The cast requires the context passed in to be a MainActivity, as
                                // mActivity is here.
                                MainActivity mainActivity = (MainActivity)context;

                                mainActivity.startFragment(new MultiHomeFragment(), "Multi Home", null, null,"multi");
                                return true;
                            }
                        });

                        return true;
                    }
                }
                // Returning true consumes every touch, so the view's own click handling never
                // runs.
                return true;
            }
        });

    }
}
