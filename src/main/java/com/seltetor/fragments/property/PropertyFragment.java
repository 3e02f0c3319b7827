/*
 * Builds a hub screen with three parts: a swipeable header image strip, an HTML text block in a
 * WebView, and the menu items, shown either as a grid of rectangular tiles or as a table of
 * labelled rows. onCreate reads the component id and description from the arguments and builds
 * default layout settings, and onCreateView finds the views and loads the screen config. getData
 * fetches the menu items first. It then requests either the hub page config (when the component id
 * is above zero) or the property's basic info, and afterwards refreshes the content and the
 * buttons. The fields menuItems, property, hubPageConfig, hubPageSettings and screenConfig are
 * shared state, so the views and settings must exist before updateInfo or updateAppComponents
 * runs.
 */
package com.seltetor.fragments.property;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.fragments.PropertyBaseFragment;
import com.seltetor.models.HubPage.HubPageConfig;
import com.seltetor.models.HubPage.HubPageLayoutType;
import com.seltetor.models.HubPage.HubPageSettings;
import com.seltetor.models.Image;
import com.seltetor.models.MenuItem;
import com.seltetor.models.PropertyBasicInfo;
import com.seltetor.models.ScreenConfig;
import com.seltetor.sdk.AppComponentsAPI;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.PropertyAPI;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.TileBackgroundUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.RectButton;
import com.seltetor.widgets.dialogs.Progresser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PropertyFragment extends PropertyBaseFragment {

    /**
     * Screen name returned by getScreenName.
     */
    public static final String Tag = "Property";

    /**
     * Argument keys read in onCreate; a component type id above zero switches getData to the hub
     * page config path.
     */
    public static final String MOBILE_APP_COMPONENT_TYPE_ID = "mobileAppComponentTypeId";
    public static final String MOBILE_APP_COMPONENT_DESCRIPTION = "mobileAppComponentDescription";

    /**
     * Filled from the hotel info items response; null or empty leaves the button area untouched
     * apart from being cleared.
     */
    private List<MenuItem> menuItems;
    /**
     * Set only on the path where the component type id is zero or less, so it stays null on the
     * hub page path.
     */
    private PropertyBasicInfo property;

    private WebView content;
    private LinearLayout buttons;

    private ViewFlipper flipper;

    private TextView headerImageDescription;

    private FrameLayout header;
    private View headerImageOverlay;

    private RelativeLayout mainLayout;
    private ScreenConfig screenConfig;
    /**
     * Stays 0 when no arguments are given, which selects the property info path in getData and
     * updateInfo.
     */
    private int mobileAppComponentTypeId;
    private String componentDescription;
    /**
     * Null until the hub page config callback runs; the null checks below treat null as the
     * default layout.
     */
    private HubPageConfig hubPageConfig;
    /**
     * Never null after onCreate, because populateHubPageSettings always assigns a fresh instance.
     */
    private HubPageSettings hubPageSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Arguments are optional; without them the id keeps its default of 0 and the description
        // stays null.
        if (getArguments() != null) {
            mobileAppComponentTypeId = getArguments().getInt(MOBILE_APP_COMPONENT_TYPE_ID);
            componentDescription = getArguments().getString(MOBILE_APP_COMPONENT_DESCRIPTION);
        }

        // hubPageConfig is still null at this point, so this produces the default settings;
        // getData runs it again once a config arrives.
        populateHubPageSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params are not resolved against the
        // container.
        View v = inflater.inflate(R.layout.f_property, null);

        // findViews must run before applyScreenSettings because it sets mainLayout from the host
        // activity.
        findViews(v);

        // screenConfig is read later by updateAppComponents, getRectButton and
        // createPropertyTableLayout, so those need onCreateView to have run first.
        screenConfig = Utils.applyScreenSettings((MainActivity) getActivity(), mainLayout, "PropertyFragment");

        return v;
    }

    private void findViews(View v) {
        content = (WebView) v.findViewById(R.id.property_content);

        WebSettings settings = content.getSettings();
        // JavaScript is turned on so that scripts inside the HTML descriptions loaded in
        // updateInfo can run.
        settings.setJavaScriptEnabled(true);

        buttons = (LinearLayout) v.findViewById(R.id.buttons);

        MainActivity activity = (MainActivity) getActivity();
        // mainLayout belongs to the host activity, not to this fragment's view; the cast requires
        // the host to be a MainActivity.
        mainLayout = activity.getMainLayout();

        header = (FrameLayout) v.findViewById(R.id.header);
        headerImageDescription = (TextView) header.findViewById(R.id.header_image_description);
        headerImageOverlay = header.findViewById(R.id.header_image_overlay);

        flipper = (ViewFlipper) v.findViewById(R.id.flipper);

        // Swipe detection: the x position is stored on ACTION_DOWN and compared on ACTION_UP.
        // Example: down at 300 and up at 450 gives d = 150 > 100, so the previous image is shown
        // with right-push animations; down at 300 and up at 150 gives d = -150, so the next image
        // is shown. Movements within ±100 px are ignored, and every event is consumed.
        flipper.setOnTouchListener(new View.OnTouchListener() {
            float sFirstMotionX;
            float sLastMotionX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Resets both positions before storing the new start; only the following
                        // assignment matters for the comparison.
                        sFirstMotionX = sLastMotionX = sFirstMotionX = 0;
                        sFirstMotionX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        sLastMotionX = x;
                        int d = (int) (sLastMotionX - sFirstMotionX);
                        if (d > 100) {
                            // Guards against flipping an empty flipper when no header images were
                            // added.
                            if (flipper.getChildCount() > 0) {
                                flipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
                                        R.anim.anim_push_right_in));
                                flipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
                                        R.anim.anim_push_right_out));
                                flipper.showPrevious();
                            }
                        } else if (d < -100) {
                            if (flipper.getChildCount() > 0) {
                                flipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
                                        R.anim.anim_push_left_in));
                                flipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
                                        R.anim.anim_push_left_out));
                                flipper.showNext();
                            }
                        }
                        break;
                }
                return true;
            }
        });

        ScrollView layout = (ScrollView) v.findViewById(R.id.f_property_parent);
        // Applies the config colour only when the XML layout left the scroll view without a
        // background.
        if (layout != null && layout.getBackground() == null) {
            layout.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("body_background"));
        }
    }

    /*
    * Retrieve links for rect buttons
	 */

    @Override
    protected void getData() {

        // The dialog is closed through closeProgresser in the success callbacks below.
        Progresser.show(MainActivity.mainActivityInstance, "");

        AppComponentsAPI appComponentsAPI = new AppComponentsAPI(getActivity());

        // The nested anonymous callbacks need this reference to assign the fragment's
        // hubPageConfig, because an unqualified this inside them refers to the callback.
        final PropertyFragment propertyFragmentThis = this;

        DefaultHttpCallback hotelInfoItemsModelHttpCallback = new DefaultHttpCallback() {

            @Override
            public void onSuccess(final ModelResult hotelInfoItemsModel) {

                // With a component id the items are combined with the hub page config; otherwise
                // the property's basic info is fetched next.
                if (mobileAppComponentTypeId > 0) {

                    DefaultHttpCallback hubPageConfigHttpCallback = new DefaultHttpCallback() {

                        @Override
                        public void onSuccess(final ModelResult hubPageConfigModel) {
                            // menuItems is assigned only when the second response arrives, so the
                            // items and the config are applied together.
                            menuItems = hotelInfoItemsModel.getList();

                            // On this path the loaded flag depends only on the menu items, because
                            // no property info is requested.
                            dataGetted = menuItems != null ? true : false;

                            propertyFragmentThis.hubPageConfig = (HubPageConfig) hubPageConfigModel.getObj();

                            // Rebuilds the settings for the received layout type; this must come
                            // before updateAppComponents, which reads hubPageSettings for row
                            // sizes, margins and heights.
                            populateHubPageSettings();

                            updateInfo();
                            updateAppComponents();

                            closeProgresser();
                        }
                    };

                    appComponentsAPI.hubPageConfigWithCache(mobileAppComponentTypeId, hubPageConfigHttpCallback);
                } else {

                    // The items are stored now, but the UI is refreshed only after the property
                    // info callback.
                    menuItems = hotelInfoItemsModel.getList();
                    getPropertyInfo();
                }
            }
        };

        // The same id is passed on both paths, including 0 when no arguments were given.
        appComponentsAPI.hotelInfoItemsWithCache(mobileAppComponentTypeId, hotelInfoItemsModelHttpCallback);
    }

    private void getPropertyInfo() {

        PropertyAPI propertyAPI = new PropertyAPI(getActivity());
        DefaultHttpCallback propertyDataBasicModelHttpCallback = new DefaultHttpCallback() {

            @Override
            public void onSuccess(final ModelResult model) {
                property = (PropertyBasicInfo) model.getObj();

                // Counts as loaded only when both the property info and the menu items are
                // present.
                dataGetted = property != null && menuItems != null ? true : false;

                updateInfo();
                updateAppComponents();

                closeProgresser();
            }
        };

        propertyAPI.dataBasicWithCache(propertyDataBasicModelHttpCallback);
    }

    @Override
    protected void updateUi() {
        // Re-renders from the fields already held; no new request is made.
        updateInfo();
        updateAppComponents();
    }

    /**
     * Chooses the HTML in this order: the property's short description, then the component
     * description if the text block is active, otherwise the WebView is hidden. For the header it
     * uses the hub config image (id > 0 and an http URL), else the property's images, else the
     * app-wide fallback image.
     */
    private void updateInfo() {

        List<Image> images = null;

        // Text / HTML Content
        if (property != null && property.getShortDescription() != null && !property.getShortDescription().isEmpty()) {
            // An empty base URL is passed and the HTML is interpreted as UTF-8.
            content.loadDataWithBaseURL("", property.getShortDescription(), "text/html", "UTF-8", "");
        } else {

            // A missing config counts as an active text block, so the component description is
            // shown by default.
            boolean isTextBlockActive = hubPageConfig != null ? hubPageConfig.isTextBlockActive() : true;

            if (isTextBlockActive) {

                if (componentDescription != null && !componentDescription.isEmpty()) {
                    content.loadDataWithBaseURL("", componentDescription, "text/html", "UTF-8", "");
                } else {
                    content.setVisibility(View.GONE);
                }
            } else {
                content.setVisibility(View.GONE);
            }
        }

        // The "http" prefix check also accepts https URLs; this path produces exactly one header
        // image.
        if (mobileAppComponentTypeId > 0 && hubPageConfig != null
              && hubPageConfig.getHeaderImagePath() != null && hubPageConfig.getHeaderImagePath().startsWith("http") ) {
            images = new ArrayList<Image>();

            Image image = new Image();
            image.setImageUrl(hubPageConfig.getHeaderImagePath());
            images.add(image);

            if (hubPageConfig.getHeaderImageTitle() != null && !hubPageConfig.getHeaderImageTitle().isEmpty()) {

                // The title colour is applied only to values starting with "#"; otherwise the
                // TextView keeps its layout colour.
                if (hubPageConfig.getHeaderImageTitleColor() != null && hubPageConfig.getHeaderImageTitleColor().startsWith("#")) {
                    headerImageDescription.setTextColor(Color.parseColor(hubPageConfig.getHeaderImageTitleColor()));
                }

                headerImageDescription.setText(hubPageConfig.getHeaderImageTitle());
                headerImageDescription.setVisibility(View.VISIBLE);
            }
        } else {

            // property is null on the hub page path, so when no hub header image is available this
            // branch adds no images there.
            if (property != null) {

                if (property.getPropertyImages() != null && !property.getPropertyImages().isEmpty()) {
                    images = property.getPropertyImages();
                } else if (SingleAppConfig.getInstance().getAppPropertyInfoImagePath() != null
                      && !SingleAppConfig.getInstance().getAppPropertyInfoImagePath().isEmpty()) {

                    images = new ArrayList<Image>();
                    Image image = new Image();
                    image.setImageUrl(SingleAppConfig.getInstance().getAppPropertyInfoImagePath());
                    images.add(image);
                }
            }
        }

        // Images
        if (images != null && !images.isEmpty()) {
            // Each image becomes one page of the flipper, through addImage.
            for (Image image : images) {
                addImage(image);
            }
        } else {

            if (flipper != null) {
                // Hides the whole header frame when there is nothing to show; updateAppComponents
                // may make it visible again.
                header.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the button area, then builds rows of tiles when tile presentation is 0 or a table
     * when it is 1. Any other value leaves the area empty, though it is still made visible.
     */
    private void updateAppComponents() {

        // Buttons
        clearButtons();

        if (menuItems != null && !menuItems.isEmpty()) {

            // The first item's flag can show the header even after updateInfo hid it for lack of
            // images, because this runs after updateInfo.
            if (menuItems.get(0).getDisplayImage()) {
                header.setVisibility(View.VISIBLE);
            }

            if (screenConfig.getTilePresentation() == 0) {
                // Arrange the menu items as rect buttons in rows
                List<LinearLayout> rows = new ArrayList<>();
                // A new row starts at each index that is a multiple of the items per row (N), and
                // item i goes into row i / N. Example: N = 3 with 7 items gives rows at indexes 0,
                // 3 and 6, and the last row holds one tile.
                for (int i = 0; i < menuItems.size(); i++) {

                    if (menuItems.get(i).getUseImageBackground()) {
                        // Items with an image background are forced out of the half-size stacking
                        // mode.
                        menuItems.get(i).setStackHalfSize(Boolean.FALSE);
                    }

                    LinearLayout row;

                    if ((i % hubPageSettings.getNumberOfItemsPerRow()) == 0) {
                        int topMarginPx;

                        // The top margin is the configured dp value converted to px; the first row
                        // of the three-column layout instead gets a fixed 40 px, and with no
                        // setting it is 10 px.
                        if (hubPageSettings.getRowTopMarginDp() > 0) {
                            topMarginPx = Utils.dpToPixels(getActivity(), hubPageSettings.getRowTopMarginDp());

                            if (hubPageConfig != null && hubPageConfig.HubPageLayoutType() == HubPageLayoutType.HubPageLayoutTypeThreeColumns
                                  && i == 0) {

                                topMarginPx = 40;
                            }
                        } else {
                            topMarginPx = 10;
                        }

                        int rowSideMarginPx;

                        // The same side margin is applied on the left and on the right of each
                        // row.
                        if (hubPageSettings.getRowSideMarginDp() > 0) {
                            rowSideMarginPx = Utils.dpToPixels(getActivity(), hubPageSettings.getRowSideMarginDp());
                        } else {
                            rowSideMarginPx = 0;
                        }

                        LinearLayout.LayoutParams layoutParams =
                              new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(rowSideMarginPx, topMarginPx, rowSideMarginPx, 0);

                        row = new LinearLayout(getActivity());
                        row.setLayoutParams(layoutParams);
                        rows.add(row);
                    }

                    rows.get(i / hubPageSettings.getNumberOfItemsPerRow()).addView(getRectButton(menuItems.get(i),
                          i));
                }

                // rows is never empty here, because menuItems is non-empty and index 0 always
                // starts a row.
                int rowButtons = rows.get(rows.size() - 1).getChildCount();

                if (rowButtons < hubPageSettings.getNumberOfItemsPerRow()) {
                    // Pads the last row with invisible weight-1 spacers so its tiles keep the same
                    // width as full rows. Example: N = 3 with 7 items leaves one tile in the last
                    // row, so two spacers are added.
                    for (int i = 0; i < hubPageSettings.getNumberOfItemsPerRow() - rowButtons; i++) {

                        View blankButton = new View(getActivity());
                        blankButton.setLayoutParams(new LinearLayout.LayoutParams(
                              0,
                              getActivity().getResources().getDimensionPixelSize(R.dimen.hotel_rect_height),
                              1f));

                        rows.get(rows.size() - 1).addView(blankButton);
                    }
                }

                if (buttons.getChildCount() > 0) {
                    buttons.removeAllViews();
                }

                for (LinearLayout row : rows) {
                    buttons.addView(row);
                }

            } else if (screenConfig.getTilePresentation() == 1) {

                if (buttons.getChildCount() > 0) {
                    buttons.removeAllViews();
                }

                // The table is built from menuItems and appended directly to buttons.
                createPropertyTableLayout();
            }

            if (buttons != null) {
                buttons.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Click handler shared by grid tiles and table rows; it hands the item to the host activity's
     * navigate method.
     */
    class PropertyOnClickListener implements View.OnClickListener {

        private final MenuItem menuItem;

        public PropertyOnClickListener(MenuItem menuItem) {
            this.menuItem = menuItem;
        }

        @Override
        public void onClick(View v) {
            ((MainActivity) getActivity()).navigate(menuItem);
        }
    }

    /**
     * Builds one tile. Its height and its text and icon sizes come from dimension resources, each
     * replaced by the settings value when that value is above zero. A width of 0 with weight 1
     * gives equal shares of the row. The index i decides the margins by column.
     */
    private View getRectButton(MenuItem item, int i) {

        int rectButtonHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.hotel_rect_height);
        int rectButtonTextSize = getActivity().getResources().getDimensionPixelSize(R.dimen.hotel_rect_text_size);
        int rectButtonIconSize = getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_40);


        if (hubPageSettings.getItemHeight() > 0.0f) {
            // The float height is floored. Example: the two-column layout on a 1080 px wide screen
            // gives 1080 / 2.5 = 432.0, so the tile is 432 px high.
            rectButtonHeight = (int) Math.floor(hubPageSettings.getItemHeight());
        }

        if (hubPageSettings.getButtonTextSize() > 0) {
            rectButtonTextSize = (int) hubPageSettings.getButtonTextSize();
        }

        if (hubPageSettings.getIconTextSize() > 0) {
            rectButtonIconSize = (int) hubPageSettings.getIconTextSize();
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
              0,
              rectButtonHeight,
              1f);

        int buttonMargin;
        // The default of 5 is used as raw pixels, not converted from dp.
        if (hubPageSettings.getButtonSideMarginDp() > 0) {
            buttonMargin = Utils.dpToPixels(getActivity(), hubPageSettings.getButtonSideMarginDp());
        } else {
            buttonMargin = 5;
        }

        // Column 0 gets a right margin, column 1 gets half a margin on each side, and column 2
        // gets a left margin. Columns beyond the third get none. Example: a 9 px margin gives
        // column 1 a 4 px margin on each side (integer division).
        switch (i % hubPageSettings.getNumberOfItemsPerRow()) {
            case 0:

                layoutParams.setMargins(0, 0, buttonMargin, 0);
                break;
            case 1:

                int buttonMarginByTwo = buttonMargin / 2;
                layoutParams.setMargins(buttonMarginByTwo, 0, buttonMarginByTwo, 0);
                break;
            case 2:

                layoutParams.setMargins(buttonMargin, 0, 0, 0);
                break;
            default:
                break;
        }

        // When the label is drawn outside the tile, the in-tile label is switched off so the text
        // is not shown twice.
        if (hubPageSettings.hasOutsideLabel()) {
            item.setDisplayTileLabel(false);
        }


        RectButton rectButton = new RectButton(getActivity());
        rectButton.setLayoutParams(layoutParams);
        rectButton.setIconTextSize(rectButtonIconSize);

        if (item.getDisplayTileLabel()) {
            rectButton.setButtonText(item.getLabel());
            rectButton.setButtonTextSize(rectButtonTextSize);
        }

        if (item.getIconColor() != null && item.getIconColor().startsWith("#")) {
            rectButton.setIconColor(item.getIconColor());
        }

        if (item.getLabelColor() != null && item.getLabelColor().startsWith("#")) {
            rectButton.setLabelColor(item.getLabelColor());
        }

        // Set image as background
        if (item.getUseImageBackground() && item.getImageBackgroundUrl() != null && item.getImageBackgroundUrl().startsWith("http")) {
            boolean isFullWidth;

            // One or two tiles per row count as full width for the background image.
            if (hubPageSettings.getNumberOfItemsPerRow() == 1 || hubPageSettings.getNumberOfItemsPerRow() == 2) {
                isFullWidth = true;
            } else {
                isFullWidth = false;
            }

            TileBackgroundUtils tileBackgroundUtils =
                  new TileBackgroundUtils(
                        rectButton, item, false, hubPageSettings.getButtonCornerRadiusDp(),
                        hubPageSettings.hasRoundedButtons(),
                        isFullWidth);

            tileBackgroundUtils.execute(item.getImageBackgroundUrl());
        } else {
            // Set icon and background color
            rectButton.setIcon(Html.fromHtml(StringUtils.isEmpty(item.getIcon()) ? StringUtils.EMPTY : item.getIcon()));

            rectButton.setBgColor(Color.parseColor(item.getBackgroundColor()));
            if (screenConfig.getHasTransparentTiles()) {
                // Transparent tiles are drawn at 70% opacity.
                rectButton.setButtonOpacity(0.7D);
            }

            // In the three-column layout the in-tile text view is hidden, and that layout shows
            // its label outside the tile instead.
            if (hubPageConfig != null && hubPageConfig.HubPageLayoutType() == HubPageLayoutType.HubPageLayoutTypeThreeColumns
                  && rectButton.findViewById(R.id.rect_button_text) != null) {

                rectButton.findViewById(R.id.rect_button_text).setVisibility(View.GONE);
            }

            // On phones in the one-column layout the tile content is aligned to the top with a 24
            // dp top padding, keeping the left and right padding.
            if (hubPageConfig != null && hubPageConfig.HubPageLayoutType() == HubPageLayoutType.HubPageLayoutTypeOneColumn
                  && !Utils.isTablet()) {

                LinearLayout linearLayout = (LinearLayout) rectButton.determineRootView();

                linearLayout.setGravity(Gravity.TOP);
                linearLayout.setPadding(linearLayout.getPaddingLeft(),
                      Utils.dpToPixels(MainActivity.mainActivityInstance, 24),
                      linearLayout.getPaddingRight(),
                      linearLayout.getPaddingTop());
            }
        }

        // The corner radius applies to every tile; the circular shape is used only for tiles
        // without an image background and only when rounded buttons are enabled.
        if (hubPageSettings.getButtonCornerRadiusDp() > 0) {
            rectButton.setRoundedBackground(hubPageSettings.getButtonCornerRadiusDp());

            if (hubPageSettings.hasRoundedButtons() && !(item.getUseImageBackground() && item.getImageBackgroundUrl() != null && item.getImageBackgroundUrl().startsWith("http"))) {
                rectButton.setCircularBackground();
            }

        }

        // Fills the outside label with the body content colour, the button text size in px, and
        // the item's own label colour when it is a "#" value.
        if (hubPageSettings.hasOutsideLabel()) {
            TextView outsideLabelTextView = (TextView) rectButton.findViewById(R.id.rect_button_outside_label);

            if (outsideLabelTextView != null) {
                outsideLabelTextView.setTextColor(SingleAppConfig.getInstance().colorForKey("body_content"));
                outsideLabelTextView.setText(item.getLabel());
                outsideLabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                      rectButtonTextSize);
                outsideLabelTextView.setVisibility(View.VISIBLE);

                if (item.getLabelColor() != null && item.getLabelColor().startsWith("#")) {
                    outsideLabelTextView.setTextColor(Color.parseColor(item.getLabelColor()));
                }

                // Posted so it runs after layout, when getLineCount is known; a label longer than
                // 1 line on tablets or 2 on phones switches to WRAP_CONTENT so the view's height
                // follows its text.
                outsideLabelTextView.post(() -> {
                    int maxLines;

                    if (Utils.isTablet()) {
                        maxLines = 1;
                    } else {
                        maxLines = 2;
                    }

                    if (outsideLabelTextView.getLineCount() > maxLines) {
                        ViewGroup.LayoutParams layoutParams1 = outsideLabelTextView.getLayoutParams();
                        layoutParams1.height = LayoutParams.WRAP_CONTENT;

                        outsideLabelTextView.setLayoutParams(layoutParams1);
                    }
                });
            }
        }

        rectButton.setOnClickListener(new PropertyOnClickListener(item));

        return rectButton;
    }

    /**
     * Appends one full-size, center-cropped page to the flipper and loads the URL into it with
     * Universal Image Loader. The loader caches on disk and uses the same placeholder drawable
     * while loading, for an empty URI and on failure. RGB_565 stores 2 bytes per pixel instead of
     * the 4 of ARGB_8888.
     */
    private void addImage(Image image) {

        ImageView imageView = new ImageView(MainActivity.mainActivityInstance);
        imageView.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        ));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        flipper.addView(imageView);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.test_image)
                .showImageOnFail(R.drawable.test_image)
                .showImageOnLoading(R.drawable.test_image)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoader imageLoader = ImageLoader.getInstance();

        imageLoader.displayImage(image.getImageUrl(), imageView, options);

        // The overlay is shown whenever the config enables it; its colour is replaced only when
        // the config gives a "#" value.
        if (hubPageConfig != null && hubPageConfig.hasHeaderImageOverlay() && headerImageOverlay != null) {

            if (hubPageConfig.getHeaderImageOverlayColor() != null
                  && hubPageConfig.getHeaderImageOverlayColor().startsWith("#")) {

                String headerImageOverlayColor = hubPageConfig.getHeaderImageOverlayColor();
                // Replaces the leading "#" with "#80", adding an alpha of 0x80 (128 of 255, about
                // 50%). Example: "#1A2B3C" becomes "#801A2B3C".
                headerImageOverlayColor = "#80" + headerImageOverlayColor.substring(1);
                headerImageOverlay.setBackgroundColor(Color.parseColor(headerImageOverlayColor));
            }

            headerImageOverlay.setVisibility(View.VISIBLE);
        }

        // The header is made visible as soon as any image has been added.
        header.setVisibility(View.VISIBLE);
    }

    @Override
    public String getScreenName() {
        return Tag;
    }

    /**
     * Builds a table with a divider above the first row and after every row. Each row holds the
     * item label with a weight of 1 and a right-aligned ">" marker, and clicking a row navigates
     * to its item.
     */
    private void createPropertyTableLayout() {

        TableLayout tableLayout = new TableLayout(getActivity());

        tableLayout.addView(getTableDivider());

        for (int x = 0; x < menuItems.size(); x++) {

            TableRow tableRow = new TableRow(getActivity());
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, 1.0f);

            tableRow.setOnClickListener(new PropertyOnClickListener(menuItems.get(x)));
            tableRow.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_background"));

            if (screenConfig.getHasTransparentTiles()) {
                // Math.round(178.5) gives 179 of 255, about 70%, matching the 0.7 opacity used for
                // grid tiles.
                tableRow.getBackground().setAlpha((int) (Math.round(178.5)));
            }

            tableLayout.addView(tableRow);

            tableLayout.addView(getTableDivider());

            TextView label = new TextView(getActivity());
            label.setText(menuItems.get(x).getLabel());
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_23));
            // The padding values are raw pixels.
            label.setPadding(30, 45, 0, 45);
            label.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
            label.setLayoutParams(layoutParams);
            TextView arrow = new TextView(getActivity());
            arrow.setText(">");
            arrow.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_23));
            arrow.setTextColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
            arrow.setGravity(Gravity.RIGHT);
            arrow.setPadding(0, 0, 45, 0);

            tableRow.addView(label);
            tableRow.addView(arrow);
        }

        buttons.addView(tableLayout);
    }

    private View getTableDivider() {
        View view = new View(getActivity());
        // A full-width divider 6 px high, drawn in the button text colour.
        view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 6));
        view.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("common_button_text"));
        return view;
    }

    private void clearButtons() {
        if (buttons != null && buttons.getChildCount() > 0) {
            buttons.removeAllViews();
        }
    }

    private void closeProgresser() {
        // Closes the dialog only while it is showing, so callbacks that run after it was dismissed
        // do nothing here.
        if (Progresser.isProgressDialogShowing()) {
            Progresser.close();
        }
    }

    /**
     * Always starts from a new HubPageSettings, so values from an earlier layout type never carry
     * over. A null config or an unknown layout type leaves the defaults. Each known layout sets
     * the items per row, tile height, text sizes, margins and corner radius; only the three-column
     * layout turns on outside labels.
     */
    private void populateHubPageSettings() {

        HubPageSettings hubPageSettings = new HubPageSettings();

        if (hubPageConfig != null) {

            // The screen width in pixels drives the tile height in the one- and two-column
            // layouts.
            int screenWidth = MainActivity.mainActivityInstance.getResources().getDisplayMetrics().widthPixels;

            switch (hubPageConfig.HubPageLayoutType()) {
                case HubPageLayoutTypeOneColumn:

                    hubPageSettings.setNumberOfItemsPerRow(1);
                    // On tablets the height is one third of the screen width (1536 px wide gives
                    // 512.0); on phones it is 144 dp converted to pixels.
                    hubPageSettings.setItemHeight(Utils.isTablet() ? screenWidth / 3.0f : Utils.dpToPixels(MainActivity.mainActivityInstance, 144));

                    hubPageSettings.setButtonTextSize(Utils.isTablet() ? getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_30) :
                          getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_15));

                    hubPageSettings.setIconTextSize(Utils.isTablet() ? getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_60) :
                          getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_50));

                    hubPageSettings.setRowSideMarginDp(15);
                    hubPageSettings.setButtonCornerRadiusDp(15);
                    hubPageSettings.setRowTopMarginDp(15);
                    break;
                case HubPageLayoutTypeTwoColumns:

                    hubPageSettings.setNumberOfItemsPerRow(2);
                    hubPageSettings.setItemHeight((float) (screenWidth / 2.5f));

                    hubPageSettings.setButtonTextSize(Utils.isTablet() ? getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_23) :
                          getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_15));

                    hubPageSettings.setRowSideMarginDp(15);
                    hubPageSettings.setButtonCornerRadiusDp(15);
                    hubPageSettings.setRowTopMarginDp(15);
                    hubPageSettings.setButtonSideMarginDp(8);
                    // Rounded item buttons come from the config only for the two- and three-column
                    // layouts.
                    hubPageSettings.setHasRoundedButtons(hubPageConfig.hasRoundedItemButtons());
                    break;
                case HubPageLayoutTypeThreeColumns:

                    hubPageSettings.setNumberOfItemsPerRow(3);
                    hubPageSettings.setItemHeight(getActivity().getResources().getDimensionPixelSize(R.dimen.hotel_rect_height_large));

                    hubPageSettings.setButtonTextSize(Utils.isTablet() ? getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_23) :
                          getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_15));

                    hubPageSettings.setRowSideMarginDp(15);
                    hubPageSettings.setButtonCornerRadiusDp(15);
                    // Row top margins are 25 dp on tablets and 5 dp on phones.
                    hubPageSettings.setRowTopMarginDp(Utils.isTablet() ? 25 : 5);
                    hubPageSettings.setButtonSideMarginDp(12);
                    hubPageSettings.setHasRoundedButtons(hubPageConfig.hasRoundedItemButtons());
                    hubPageSettings.setHasOutsideLabel(true);
                    break;
                default:
                    break;
            }
        }

        this.hubPageSettings = hubPageSettings;
    }
}
