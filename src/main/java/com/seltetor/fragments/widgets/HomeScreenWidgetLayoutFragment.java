/*
 * Builds the home screen's widget layout. After the view is created, it styles the activity's
 * shared title bar and background with a translucent overlay and an animated scrolling image, a
 * static image or a video. getData then picks the home-screen widgets from the app config and
 * fetches each one's settings through WidgetsAPI, showing or hiding the matching view when its
 * callback answers. MainActivity, captured in onAttach, owns the title bar, scroll view, video
 * view and main layout this fragment changes. The bottom sheet animates between two pixel heights
 * computed in onAttach, and the carousel and quick links are hidden while it is expanded.
 */
package com.seltetor.fragments.widgets;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.BaseFragment;
import com.seltetor.fragments.MainActivity;
import com.seltetor.listeners.MainViewInitListener;
import com.seltetor.models.BackgroundImageOptions;
import com.seltetor.models.ScreenConfig;
import com.seltetor.models.Widgets.BottomSheetConfig;
import com.seltetor.models.Widgets.HelloMemberConfig;
import com.seltetor.models.Widgets.ImageCarouselConfig;
import com.seltetor.models.Widgets.ImageCarouselItem;
import com.seltetor.models.Widgets.QuickLinksConfig;
import com.seltetor.models.Widgets.Widget;
import com.seltetor.models.Widgets.WidgetDisplayLocation;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.sdk.WidgetsAPI;
import com.seltetor.utils.ImageUtils;
import com.seltetor.utils.Utils;
import com.seltetor.widgets.BottomSheetWidget;
import com.seltetor.widgets.BottomSheetWidgetListener;
import com.seltetor.widgets.FlipperView;
import com.seltetor.widgets.HelloMemberWidget;
import com.seltetor.widgets.QuickLinksWidget;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.stream.Collectors;

public class HomeScreenWidgetLayoutFragment extends BaseFragment implements BottomSheetWidgetListener,
        MainViewInitListener {

    /**
     * Host activity cast from the context in onAttach; every lifecycle method and callback below
     * reads activity-owned views through it, so it must be set before onCreateView runs.
     */
    protected MainActivity mActivity;
    private RelativeLayout mainLayout;
    /**
     * Set only when a carousel config arrives with at least one item; expand and retract use it so
     * they never reveal a carousel that had nothing to show.
     */
    private boolean hasImageCarousel = false;
    /**
     * Set only when a quick links config has at least one item, for the same reason as
     * hasImageCarousel.
     */
    private boolean hasQuickLinks = false;
    /**
     * Static, so one value is shared by every instance; it is multiplied by 255 to get the overlay
     * alpha.
     */
    public static float backgroundTransparency = 0.6f;
    VideoView mainHomeBackgroundVideoView;

    @Override
    public String getScreenName() {
        return Tag;
    }

    public static final String Tag = "Home Screen Widget Layout";

    /** Required empty public constructor */
    public HomeScreenWidgetLayoutFragment() {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        processOnViewCreated();
    }

    /**
     * Runs from onViewCreated and again from onMainViewInit, because the activity may finish its
     * own setup after this view exists. The outer check makes both calls do nothing until the
     * activity reports its main view initialized and findViews has set parentView.
     */
    private void processOnViewCreated(){
        if(mActivity.mainViewInit && parentView != null) {
            if (mActivity.getTabMenuSeparator() != null) {
                mActivity.getTabMenuSeparator().setVisibility(View.VISIBLE);
            }

            HorizontalScrollView scrollView = mActivity.getAnimatedBackgroundScrollView();

            // With the overlay enabled, the fragment root and the title bar both get translucent
            // black. For example, 0.6 * 255 = 153.0, which is cast to alpha 153. Otherwise the
            // title bar is made fully transparent.
            if (SingleAppConfig.getInstance().getScreenConfig() != null && SingleAppConfig.getInstance().getScreenConfig().getHasWidgetsBackgroundOverlay()) {
                int transparencyValue = (int) (backgroundTransparency * 255); // 255 is the maximum alpha value
                int transparentColor = Color.argb(transparencyValue, 0, 0, 0);
                parentView.setBackgroundColor(transparentColor);
                transparentColor = Color.argb(transparencyValue, 0, 0, 0);
                mActivity.getTitleBar().getTitleBarContainer().setBackgroundColor(transparentColor);
            }else{
                int transparentColor = Color.argb(0, 0, 0, 0);
                mActivity.getTitleBar().getTitleBarContainer().setBackgroundColor(transparentColor);
            }

            // This runs after the overlay step, so a title bar that is not meant to be transparent
            // ends up with the themed title_bar_background colour whatever the overlay chose.
            if (SingleAppConfig.getInstance().getScreenConfig() != null && !SingleAppConfig.getInstance().getScreenConfig().getHasWidgetsTransparentTitleBar()) {
                int newBackgroundColor = SingleAppConfig.getInstance().colorForKey("title_bar_background");
                mActivity.getTitleBar().getTitleBarContainer().setBackgroundColor(newBackgroundColor);
            }

            // Makes the title bar visible after a 200 ms delay if it is still hidden, so it
            // appears after the background changes above.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                if (mActivity.getTitleBar().getTitleBarContainer().getVisibility() != View.VISIBLE) {
                    mActivity.getTitleBar().getTitleBarContainer().setVisibility(View.VISIBLE);
                }
            }, 200); // 0.2 seconds

            mainHomeBackgroundVideoView = mActivity.getHomeBackgroundVideoView();

            ScreenConfig screenConfig = SingleAppConfig.getInstance().getScreenConfig();
            // A missing screen config skips every background choice below, including the video
            // setup.
            if(screenConfig == null) return;
            // Tells the video setup whether the animated scrolling image was chosen.
            boolean showingHorizontalScrollView = false;

            if (screenConfig.getHasAnimatedHomeBackground() &&
                    screenConfig.getAnimatedHomeBackgroundImageUrl() != null &&
                    screenConfig.getAnimatedHomeBackgroundImageUrl().length() > 0 &&
                    screenConfig.getAnimatedHomeBackgroundImageUrl().startsWith("https://")) {
                ImageView imageView = scrollView.findViewById(R.id.main_horizontal_image);

                Picasso.get().load(screenConfig.getAnimatedHomeBackgroundImageUrl())
                        .into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                // The scroll view stays in whatever visibility it had until the
                                // image has loaded, so an empty strip is not shown.
                                scrollView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError(Exception e) {
                            }
                        });

                // Animates scrollX from its current value to the scroll view's right edge over 40
                // seconds at a constant speed. Reverse repeat makes it scroll back and forth for
                // as long as it runs.
                ObjectAnimator animation = ObjectAnimator.ofInt(scrollView, "scrollX", scrollView.getRight());
                animation.setDuration(40000); // Duration in milliseconds
                animation.setRepeatCount(ObjectAnimator.INFINITE);
                animation.setRepeatMode(ObjectAnimator.REVERSE); // Scroll back and forth on each repeat
                animation.setInterpolator(new LinearInterpolator()); // Use LinearInterpolator to ensure constant speed
                animation.start();
                showingHorizontalScrollView = true;

            } else if (mainLayout != null && screenConfig.getHasHomescreenBackgroundImage() &&
                    screenConfig.getHomeScreenBackgroundImageUrl().length() > 0 &&
                    screenConfig.getHomeScreenBackgroundImageUrl().startsWith("https://")) {
                BackgroundImageOptions options = new BackgroundImageOptions();
                options.setBackgroundImageUrl(screenConfig.getHomeScreenBackgroundImageUrl());
                options.setBackgroundImageOpacity(1.0);
                ImageUtils.LoadBackgroundImageFromUrl(mActivity, mainLayout, options);
            }

            // Called on every branch. setUpVideoBackground guards against running more than once.
            setUpVideoBackground(screenConfig, showingHorizontalScrollView, scrollView);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = (MainActivity) context;
        mActivity.setMainViewInitListener(this);
        mainLayout = mActivity.getMainLayout();

        int bottomSheetEndHeightPercentage = 74;
        // The collapsed height is 21% of the screen on API 35 (Vanilla Ice Cream) and above, and
        // 23% below it. The expanded height is always 74%.
        int bottomSheetStartHeightPercentage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM ?  21 : 23;

        bottomSheetWidgetStartHeightPx = Utils.calculateHeightPercentageOfScreen(mActivity, bottomSheetStartHeightPercentage, true);
        bottomSheetWidgetEndHeightPx =  Utils.calculateHeightPercentageOfScreen(mActivity, bottomSheetEndHeightPercentage, false);

        // Both animators move between the same two pixel heights in opposite directions over 500
        // ms. Their update listeners are attached by expandBottomSheet and retractBottomSheet.
        bottomWidgetExpandAnimator = ValueAnimator.ofInt(bottomSheetWidgetStartHeightPx , bottomSheetWidgetEndHeightPx);
        bottomWidgetExpandAnimator.setDuration(500); // Set animation duration (in milliseconds)
        bottomWidgetRetractAnimator =  ValueAnimator.ofInt(bottomSheetWidgetEndHeightPx, bottomSheetWidgetStartHeightPx);
        bottomWidgetRetractAnimator.setDuration(500); // Set animation duration (in milliseconds)
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        // findViews needs mActivity from onAttach to size the carousel, so this relies on attach
        // having already happened.
        View view = inflater.inflate(R.layout.home_screen_widget_layout,container,false);
        findViews(view);
        return view;
    }


    @Override
    public void onPause() {
        super.onPause();
        if( mActivity.getAnimatedBackgroundScrollView() != null)  mActivity.getAnimatedBackgroundScrollView().setVisibility(View.INVISIBLE);
        if ( mActivity.getHomeBackgroundVideoView() != null && mActivity.getHomeBackgroundVideoView().isPlaying()){
            mActivity.getHomeBackgroundVideoView().pause();
        }
    }

    @Override
    public void onResume() {
        // Only the scroll view's visibility is restored here; the video view is left as onPause
        // set it.
        super.onResume();
        if( mActivity.getAnimatedBackgroundScrollView() != null)  mActivity.getAnimatedBackgroundScrollView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Remove any pending callbacks when the fragment is destroyed
        if(imageCarouselWidget != null && imageCarouselWidget.getHandler() != null && imageCarouselWidget.getRunnable() != null){
            imageCarouselWidget.getHandler().removeCallbacks(imageCarouselWidget.getRunnable());
        }
    }

    ///=================================================================================================
    // MARK: Views & Layout
    ///=================================================================================================
    ConstraintLayout parentView;
    HelloMemberWidget helloMemberWidget;
    FlipperView imageCarouselWidget;
    QuickLinksWidget quickLinksWidget;
    BottomSheetWidget bottomSheetWidget;
    /**
     * Collapsed and expanded bottom sheet heights in pixels, both set in onAttach.
     */
    int bottomSheetWidgetStartHeightPx;
    int bottomSheetWidgetEndHeightPx;
    /**
     * Looks up every widget container under the root. The carousel height is set right after the
     * carousel is found, because setUpImageCarouselHeight changes that view's wrapper.
     */
    private void findViews(View view){
        parentView = (ConstraintLayout) view.findViewById(R.id.home_widget_layout_parent);
        helloMemberWidget = parentView.findViewById(R.id.hello_member_widget_container);
        imageCarouselWidget = parentView.findViewById(R.id.image_carousel_widget_container);
        setUpImageCarouselHeight();
        quickLinksWidget = parentView.findViewById(R.id.quick_links_widget_container);
        bottomSheetWidget = parentView.findViewById(R.id.bottom_sheet_widget_container);
    }


    ///=================================================================================================
    // MARK: Widget Data
    ///=================================================================================================

    @Override
    protected void getData() {
        super.getData();
        // No widget list in the config means no widget is set up, and every container keeps the
        // visibility it has in the layout.
        if(SingleAppConfig.getInstance().getWidgets() == null) return;

        // Keeps only widgets placed on the home screen and sets them up in list order. Widget
        // types not named in the switch are skipped.
        List<Widget> homescreenWidgets = SingleAppConfig.getInstance().getWidgets().stream().filter(it -> it.DisplayLocation() == WidgetDisplayLocation.HomeScreen).collect(Collectors.toList());
        for(Widget widget : homescreenWidgets){
            switch (widget.WidgetType()){
                case HelloMember:
                    setUpHelloMemberWidget(widget);
                    break;
                case ImageCarousel:
                    setUpImageCarousel(widget);
                    break;
                case QuickLinks:
                    setUpQuickLinks(widget);
                    break;
                case BottomSheet:
                    setUpBottomSheet();
                    break;
            }
        }
    }

    ///=================================================================================================
    // MARK: Hello Member
    ///=================================================================================================

    private void setUpHelloMemberWidget(Widget widget){
        // The greeting is shown before the request returns. A successful config may only recolour
        // its heading, and a failure leaves it as it is.
        helloMemberWidget.setVisibility(View.VISIBLE);

        WidgetsAPI widgetsAPI = new WidgetsAPI(mActivity);

        DefaultHttpCallback callback = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult response) {
                HelloMemberConfig helloMemberConfig = (HelloMemberConfig) response.getObj();
                // The colour is applied only when the string is non-empty, and it is parsed with
                // Color.parseColor.
                if(helloMemberConfig != null && helloMemberConfig.getTextColor() != null && helloMemberConfig.getTextColor().length()> 0){
                    helloMemberWidget.heading.setTextColor(Color.parseColor(helloMemberConfig.getTextColor()));
                }
            }

            @Override
            public void onFailure(int code, String errorMsg) {}
        };

        widgetsAPI.getHelloMemberConfig(widget.getId(), callback);
    }

    ///=================================================================================================
    // MARK: Image Carousel
    ///=================================================================================================

    private void setUpImageCarousel(Widget widget){
        WidgetsAPI widgetsAPI = new WidgetsAPI(mActivity);

        DefaultHttpCallback callback = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult response) {
                ImageCarouselConfig config = (ImageCarouselConfig) response.getObj();

                if(config != null && config.getCarouselItems() != null && config.getCarouselItems().size() > 0) {
                    hasImageCarousel = true;
                    for (ImageCarouselItem carouselItem : config.getCarouselItems()) {
                        imageCarouselWidget.addFlipperViewWidgetLayout(mActivity, carouselItem);
                    }

                    // A slide duration of 0 falls back to 3 seconds. For example, 0 becomes 3000
                    // ms and 5 becomes 5000 ms between slides.
                    int delayInSeconds = config.getSlideDisplayDuration();
                    if (delayInSeconds == 0) delayInSeconds = 3;
                    imageCarouselWidget.rotateItems(delayInSeconds * 1000);
                    imageCarouselWidget.setVisibility(View.VISIBLE);
                }else{
                    // An empty or missing item list is treated the same as a failed request.
                    hideImageCarousel();
                }
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                hideImageCarousel();
            }
        };

        widgetsAPI.getImageCarouselConfig(widget.getId(), callback);
    }

    ///=================================================================================================
    // MARK: Quick Links
    ///=================================================================================================

    private void setUpQuickLinks(Widget widget){
        WidgetsAPI widgetsAPI = new WidgetsAPI(mActivity);

        DefaultHttpCallback callback = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult response) {
                QuickLinksConfig config = (QuickLinksConfig) response.getObj();
                // Quick links are shown only when the config has at least one item; anything else
                // hides the container.
                if(config != null && config.getQuickLinkItems() != null && config.getQuickLinkItems().size() > 0){
                    hasQuickLinks = true;
                    quickLinksWidget.initData(config);
                    quickLinksWidget.setVisibility(View.VISIBLE);
                }else{
                    hideQuickLinks();
                }
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                hideQuickLinks();
            }
        };

        widgetsAPI.getQuickLinksConfig(widget.getId(), callback);
    }

    /**
     * INVISIBLE keeps the carousel's space in the layout, whereas hideQuickLinks uses GONE, which
     * removes the quick links space.
     */
    private void hideImageCarousel(){
        imageCarouselWidget.setVisibility(View.INVISIBLE);
    }

    private void hideQuickLinks(){
        quickLinksWidget.setVisibility(View.GONE);
    }

    ///=================================================================================================
    // MARK: Bottom Sheet
    ///=================================================================================================
    private void setUpBottomSheet(){
        ViewGroup.LayoutParams params = bottomSheetWidget.getLayoutParams();
        params.height = bottomSheetWidgetStartHeightPx;
        bottomSheetWidget.setLayoutParams(params);

        bottomSheetWidget.setVisibility(View.VISIBLE);
        getBottomSheetData(false);
    }

    /**
     * refreshData is passed to the API unchanged: false on first setup and true from
     * refreshBottomSheet. On success the fragment becomes the sheet's listener, which enables the
     * expand, retract and refresh callbacks below.
     */
    private void  getBottomSheetData(boolean refreshData){
        WidgetsAPI widgetsAPI = new WidgetsAPI(mActivity);
        // Inside the anonymous callback, this means the callback, so the fragment is captured here
        // to be passed to setListener.
        HomeScreenWidgetLayoutFragment currentContext = this;

        DefaultHttpCallback callback = new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult response) {
                BottomSheetConfig bottomSheetConfig = (BottomSheetConfig) response.getObj();
                // The sheet is filled only when the item list is non-null. A failed request leaves
                // it at its collapsed height with no data.
                if(bottomSheetConfig != null && bottomSheetConfig.getBottomSheetItems() != null)
                {
                    bottomSheetWidget.initData(bottomSheetConfig);
                    bottomSheetWidget.setListener(currentContext);
                }
            }

            @Override
            public void onFailure(int code, String errorMsg) {}
        };

        widgetsAPI.getBottomSheetConfig(mActivity, callback, refreshData);
    }

    @Override
    public void expandBottomSheet() {
        if(hasImageCarousel) imageCarouselWidget.setVisibility(View.INVISIBLE);
        if(hasQuickLinks) quickLinksWidget.setVisibility(View.INVISIBLE);

        bottomWidgetExpandAnimator.addUpdateListener(valueAnimator -> {
            int animatedValue = (int) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = bottomSheetWidget.getLayoutParams();
            layoutParams.height = animatedValue;
            bottomSheetWidget.setLayoutParams(layoutParams);
        });
        bottomWidgetExpandAnimator.start();
    }

    @Override
    public void retractBottomSheet() {
        bottomWidgetRetractAnimator.addUpdateListener(valueAnimator -> {
            int animatedValue = (int) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = bottomSheetWidget.getLayoutParams();
            layoutParams.height = animatedValue;
            bottomSheetWidget.setLayoutParams(layoutParams);
        });
        bottomWidgetRetractAnimator.start();

        if(hasImageCarousel) imageCarouselWidget.setVisibility(View.VISIBLE);
        if(hasQuickLinks) quickLinksWidget.setVisibility(View.VISIBLE);
    }
    ValueAnimator bottomWidgetExpandAnimator;
    ValueAnimator bottomWidgetRetractAnimator;
    @Override
    public void refreshBottomSheet() {
        getBottomSheetData(true);
    }

    @Override
    public void onMainViewInit() {
        processOnViewCreated();
    }

    /**
     * Ensures the shared video background is set up only once, even though processOnViewCreated
     * can run twice.
     */
    private boolean videoBackgroundSetUp = false;
    public void setUpVideoBackground(ScreenConfig screenConfig, boolean showingHorizontalScrollView, HorizontalScrollView scrollViewToHide){
        // Runs only when the activity supplied both a video view and a scroll view. The scroll
        // view is passed in so the video setup can hide it.
        if(!videoBackgroundSetUp && mainHomeBackgroundVideoView != null && scrollViewToHide != null) {
            videoBackgroundSetUp = true;
            Utils.setUpVideoBackground( mActivity ,screenConfig, showingHorizontalScrollView, mainHomeBackgroundVideoView, scrollViewToHide, null);
        }
    }


    /**
     * The carousel takes 29% of the screen height, or 26% on short screens. A narrow screen sets
     * 24%, and because that check runs last, it wins when both apply.
     */
    private void setUpImageCarouselHeight(){
        int imageCarouselHeightPercentage = 29;
        if(Utils.isSmallHeightScreenPx(mActivity)) imageCarouselHeightPercentage = 26;
        if(Utils.isSmallWidthScreen(mActivity)) imageCarouselHeightPercentage = 24;

        int flipperHeightPx = Utils.calculateHeightPercentageOfScreen(mActivity, imageCarouselHeightPercentage, false);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageCarouselWidget.getFlipperWrapper().getLayoutParams();
        layoutParams.height = flipperHeightPx;
        imageCarouselWidget.getFlipperWrapper().setLayoutParams(layoutParams);
    }
}
