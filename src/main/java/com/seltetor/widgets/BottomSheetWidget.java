/*
 * Custom view that shows the bookings or events in a BottomSheetConfig, either as one retracted
 * item or as expanded lists for today and later days. The constructor inflates the layout, builds
 * the shared tab drawables, and wires a fling detector and tap handlers; nothing is listed until
 * initData stores a config and hides the progress bar. Tab taps, flings and initData all call
 * setUpSheet, which rewrites the header, tab styles, content and config colours in that order.
 * Every builder reads the shared presentedSheet and expandedState fields, and an attached listener
 * is asked to refresh, expand or retract the sheet.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.MenuItem;
import com.seltetor.models.Widgets.BottomSheetConfig;
import com.seltetor.models.Widgets.BottomSheetItem;
import com.seltetor.models.Widgets.BottomSheetItemType;
import com.seltetor.utils.DateUtils;
import com.seltetor.utils.Utils;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class BottomSheetWidget extends ConstraintLayout {
    private MainActivity mActivity;

    /**
     * Shared default grey for the header, refresh control, section labels and empty-state labels.
     * Because it is public and static, a change here affects every instance; where the config
     * gives a font colour, that colour overrides it on those views.
     */
    public static String textColor = "#636363";
    /**
     * The two tabs; the header text, tab styling, content builder and redirect button all branch
     * on which one is presented.
     */
    public enum PresentedSheet {
        Bookings,
        Events
    }


    /**
     * Bookings is the starting tab; only the tab taps and the redirect button on the bookings tab
     * change it.
     */
    private PresentedSheet presentedSheet = PresentedSheet.Bookings;
    /**
     * Hex strings that are parsed with Color.parseColor each time they are applied. The two text
     * colours can be reassigned by setUpStyleOverwrites, and the unselected text colour also
     * serves as the unselected tab's border.
     */
    private String selectedButtonBackgroundColor = "#F19E8F";
    private String selectedButtonTextColor = "#ffffff";
    private String unselectedButtonBackgroundColor = "#ffffff";
    private String unselectedButtonTextColor = "#D9AAF9";
    /**
     * One drawable per state is shared by both tabs: setUpButtons moves the same instance between
     * buttons, so recolouring it restyles whichever tab currently holds it.
     */
    private GradientDrawable selectedButtonBackground = new GradientDrawable();
    private GradientDrawable unselectedButtonBackground = new GradientDrawable();
    private GradientDrawable parentBackground = new GradientDrawable();
    /**
     * Pixel radius set in initView and reused by every redirect button; it is 0 only until
     * initView runs.
     */
    int buttonCornerRadius = 0;

    private BottomSheetConfig config;
    private GestureDetector gestureDetector;
    /**
     * Compared directly with MotionEvent coordinates and fling velocity, so these are raw pixels
     * and pixels per second, not dp.
     */
    private int swipeThreshold = 100;
    private int swipeVelocityThreshold = 100;
    /**
     * False until an upward fling reaches expandSheet with a listener attached; it chooses between
     * the single retracted view and the scrollable today and future lists.
     */
    private boolean expandedState;

    private ConstraintLayout parent;
    private ProgressBar progressBar;
    private TextView upcomingLabel;
    private LinearLayout buttonsHolder;
    private LinearLayout bookingsButton;
    private TextView bookingsButtonText;
    private LinearLayout eventsButton;
    private TextView eventsButtonText;
    private TextView refreshButton;
    private TextView bookingsTodayLabel;
    private TextView bookingsFutureLabel;
    private TextView eventsTodayLabel;
    private TextView eventsFutureLabel;
    private LinearLayout bookingsRetractedView;
    private ScrollView bookingsScrollView;
    private LinearLayout bookingsTodayView;
    private LinearLayout bookingsFutureView;
    private LinearLayout eventsRetractedView;
    private ScrollView eventsScrollView;
    private LinearLayout eventsTodayView;
    private LinearLayout eventsFutureView;

    /**
     * Optional. Without it a refresh only shows the spinner, and flings cannot change
     * expandedState.
     */
    private BottomSheetWidgetListener mListener;

    public void setListener(BottomSheetWidgetListener listener) {
        mListener = listener;
    }

    /**
     * The context is cast to MainActivity, so inflating this view under any other context throws
     * ClassCastException; the activity is later used for inflation, for new views and for
     * navigation.
     */
    public BottomSheetWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        mActivity = (MainActivity) context;
        initView();
    }

    /**
     * Runs once, from the constructor. Afterwards every view field is assigned, the spinner shows
     * and the parent is not clickable until initData supplies data.
     */
    private void initView() {
        // Inflate the layout
        View root = LayoutInflater.from(mActivity).inflate(R.layout.widget_bottom_sheet, this, true);


        // Top-corner radius for the sheet background, kept local because only parentBackground
        // uses it.
        int radius = Utils.dpToPixels(mActivity, 30f);
        buttonCornerRadius = Utils.dpToPixels(mActivity, 5f);

        // Initiate button backgrounds

        selectedButtonBackground.setShape(GradientDrawable.RECTANGLE);
        selectedButtonBackground.setCornerRadius(buttonCornerRadius);
        selectedButtonBackground.setColor(Color.parseColor(selectedButtonBackgroundColor));

        unselectedButtonBackground.setShape(GradientDrawable.RECTANGLE);
        unselectedButtonBackground.setCornerRadius(buttonCornerRadius);
        unselectedButtonBackground.setColor(Color.parseColor(unselectedButtonBackgroundColor));
        // Two-pixel border in the unselected text colour; setUpStyleOverwrites redraws it when
        // that colour is overridden.
        unselectedButtonBackground.setStroke(2, Color.parseColor(unselectedButtonTextColor));

        // Initialize the gesture detector
        gestureDetector = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only vertical travel and velocityY are checked, so horizontal flings are
                // ignored.
                float diffY = e2.getY() - e1.getY();
                // Both limits must be exceeded: a fling 150 px down at 300 px/s passes, while an
                // 80 px flick at any speed is ignored.
                if (Math.abs(diffY) > swipeThreshold && Math.abs(velocityY) > swipeVelocityThreshold) {
                    // A positive difference means the finger ended lower than it started, so the
                    // swipe is downward.
                    if (diffY > 0) {
                        // Swiped down
                        if (expandedState) {
                            retractSheet();
                        }
                        // Redraws after every qualifying downward fling, even when the sheet was
                        // already retracted.
                        setUpSheet();
                    } else {
                        // Swiped up
                        if (!expandedState) {
                            expandSheet();
                            setUpSheet();
                        }
                    }
                }
                // Every fling is reported as handled, whether or not the sheet state changed.
                return true;
            }
        });

        // get references to the parent ConstraintLayout and its children
        parent = root.findViewById(R.id.bottom_sheet_parent);
        // Clicks stay off while the spinner shows; initData turns them on and a refresh turns them
        // off again.
        parent.setClickable(false);
        // Initialize the parentBackground drawable
        parentBackground = new GradientDrawable();
        // Replaces the instance created with the field; this is the drawable set on parent, and
        // the one setUpStyleOverwrites recolours.
        parentBackground.setShape(GradientDrawable.RECTANGLE);
        // The eight values are x/y radius pairs in the order top-left, top-right, bottom-right,
        // bottom-left.
        float[] radii = {radius, radius, radius, radius, 0, 0, 0, 0}; // Only top-left and top-right corners rounded
        parentBackground.setCornerRadii(radii);
        parentBackground.setColor(Color.WHITE); // default color

        // Set the background
        parent.setBackground(parentBackground);

        //Attach Gesture Recognizer
        parent.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));

        progressBar = parent.findViewById(R.id.bottom_sheet_progressBar);
        // Shown from the start; initData later hides it and shows the header and the tab row.
        progressBar.setVisibility(View.VISIBLE);
        upcomingLabel = parent.findViewById(R.id.bottom_sheet_upcoming_label);
        upcomingLabel.setTextColor(Color.parseColor(textColor));
        buttonsHolder = parent.findViewById(R.id.bottom_sheet_buttons_holder);
        bookingsButton = buttonsHolder.findViewById(R.id.bottom_sheet_bookings_button);
        bookingsButton.setOnClickListener(v -> handleBookingsTap());
        bookingsButtonText = buttonsHolder.findViewById(R.id.bottom_sheet_bookings_button_text);
        eventsButton = buttonsHolder.findViewById(R.id.bottom_sheet_events_button);
        eventsButton.setOnClickListener(v -> handleEventsTap());
        eventsButtonText = buttonsHolder.findViewById(R.id.bottom_sheet_events_button_text);
        refreshButton = parent.findViewById(R.id.bottom_sheet_refresh_button);
        // The text comes from an HTML character reference parsed by Html.fromHtml; the grey set
        // next is overridden by a config font colour.
        refreshButton.setText(Html.fromHtml("&#xfa6d;"));
        refreshButton.setTextColor(Color.parseColor(textColor));
        // Refresh does not redraw; it hands reloading to the listener.
        refreshButton.setOnClickListener(v -> handleRefreshTap());

        bookingsRetractedView = parent.findViewById(R.id.bottom_sheet_bookings_retracted);
        bookingsScrollView = parent.findViewById(R.id.bottom_sheet_bookings_scroll_view);
        bookingsTodayLabel = parent.findViewById(R.id.bottom_sheet_bookings_today_label);
        bookingsTodayLabel.setTextColor(Color.parseColor(textColor));
        bookingsTodayView = parent.findViewById(R.id.bottom_sheet_bookings_today);
        bookingsFutureLabel = parent.findViewById(R.id.bottom_sheet_bookings_future_label);
        bookingsFutureLabel.setTextColor(Color.parseColor(textColor));
        bookingsFutureView = parent.findViewById(R.id.bottom_sheet_bookings_future);

        eventsRetractedView = parent.findViewById(R.id.bottom_sheet_events_retracted);
        eventsScrollView = parent.findViewById(R.id.bottom_sheet_events_scroll_view);
        eventsTodayLabel = parent.findViewById(R.id.bottom_sheet_events_today_label);
        eventsTodayLabel.setTextColor(Color.parseColor(textColor));
        eventsTodayView = parent.findViewById(R.id.bottom_sheet_events_today);
        eventsFutureLabel = parent.findViewById(R.id.bottom_sheet_events_future_label);
        eventsFutureLabel.setTextColor(Color.parseColor(textColor));
        eventsFutureView = parent.findViewById(R.id.bottom_sheet_events_future);
    }

    // initData method to take in the BottomSheetConfig object and initialize the widget with the data
    public void initData(BottomSheetConfig config) {
        // The config is kept for all later redraws; setUpContent and setUpStyleOverwrites do
        // nothing until it is set. Calling this again, as after a refresh, redraws with the
        // current tab and expansion state, and the content is built before the spinner is hidden.
        this.config = config;
        //initialize the widget with the data
        setUpSheet();
        progressBar.setVisibility(View.GONE);
        upcomingLabel.setVisibility(View.VISIBLE);
        buttonsHolder.setVisibility(View.VISIBLE);
        // Clicks are enabled only once content exists, undoing the state left by initView or a
        // refresh.
        parent.setClickable(true);
    }

    /**
     * Fixed order: header, tab colours, content, then config overrides. If an override changes a
     * tab colour, setUpStyleOverwrites calls setUpButtons again, so the tabs end up styled
     * correctly.
     */
    private void setUpSheet(){
        setUpUpcomingLabel();
        setUpButtons();
        setUpContent();
        setUpStyleOverwrites();
    }

    /**
     * The header text follows presentedSheet and uses hard-coded strings.
     */
    private void setUpUpcomingLabel() {
        if(presentedSheet == PresentedSheet.Bookings ){
            upcomingLabel.setText("Upcoming Bookings");
        }else {
            upcomingLabel.setText("Upcoming Events");
        }
    }

    /**
     * Swaps the two shared drawables and text colours between the tabs. The colour strings are
     * parsed on each call, so an overridden value takes effect the next time this runs.
     */
    private void setUpButtons() {
        if(presentedSheet == PresentedSheet.Bookings ){
            bookingsButton.setBackground(selectedButtonBackground);
            eventsButton.setBackground(unselectedButtonBackground);
            bookingsButtonText.setTextColor(Color.parseColor(selectedButtonTextColor));
            eventsButtonText.setTextColor(Color.parseColor(unselectedButtonTextColor));
        }else {
            eventsButton.setBackground(selectedButtonBackground);
            bookingsButton.setBackground(unselectedButtonBackground);
            eventsButtonText.setTextColor(Color.parseColor(selectedButtonTextColor));
            bookingsButtonText.setTextColor(Color.parseColor(unselectedButtonTextColor));
        }
    }

    /**
     * A tab tap only switches presentedSheet and redraws; expansion is kept, and tapping the
     * active tab just rebuilds it.
     */
    private void handleBookingsTap() {
        presentedSheet = PresentedSheet.Bookings;
        setUpSheet();
    }

    private void handleEventsTap() {
        presentedSheet = PresentedSheet.Events;
        setUpSheet();
    }

    /**
     * Returns the sheet to its loading look. It stays that way until initData is called again,
     * which never happens from here when no listener is set.
     */
    private void handleRefreshTap() {
        progressBar.setVisibility(View.VISIBLE);
        upcomingLabel.setVisibility(View.GONE);
        buttonsHolder.setVisibility(View.GONE);
        bookingsScrollView.setVisibility(View.GONE);
        bookingsRetractedView.setVisibility(View.GONE);
        eventsScrollView.setVisibility(View.GONE);
        eventsRetractedView.setVisibility(View.GONE);
        // Matches initView's starting state so the next initData restores everything the same way.
        parent.setClickable(false);
        if (mListener != null) {
            mListener.refreshBottomSheet();
        }
    }

    /**
     * Builds a gated custom-content menu item aimed at the config's all-events link and asks the
     * activity to navigate. It is attached as a click target only when that link is non-empty, so
     * config is non-null here.
     */
    private void goToEventCalendar() {
        MenuItem eventCalendarPage = new MenuItem();
        eventCalendarPage.setIsGated(true);
        eventCalendarPage.setDelayedTransition(false);
        eventCalendarPage.setIsCustomContent(true);
        // The link is read at tap time, so a config replaced by a later initData supplies the
        // current link.
        eventCalendarPage.setCustomContentTargetUrl(config.getAllEventsLink());
        mActivity.navigate(eventCalendarPage);
    }



    /**
     * Returns early while config is null, which is the case for flings or tab taps before
     * initData.
     */
    private void setUpContent() {
        // No content can be built before the data has been loaded
        if(config == null){
            return;
        }
        // Only the presented tab's builder runs; each builder hides the other tab's views itself.
        if(presentedSheet == PresentedSheet.Bookings ){
            setUpBookings();
        }else {
            setUpEvents();
        }
    }

    private void setUpBookings(){
        // The events views are hidden first so that only bookings views can remain visible.
        eventsRetractedView.setVisibility(View.GONE);
        eventsScrollView.setVisibility(View.GONE);

        // Both expanded holders are cleared on every call, even in retracted mode, so cells are
        // never appended twice.
        bookingsTodayView.removeAllViews();
        bookingsFutureView.removeAllViews();

        // Keeps booking-type items in config order; this one list feeds both the today split and
        // the future split.
        List<BottomSheetItem> bookings = config.getBottomSheetItems().stream()
                .filter(item -> BottomSheetItemType.BottomSheetItemTypeBooking.equals(item.BottomSheetItemType()))
                .collect(Collectors.toList());
        // Today and each start date pass through the same DateUtils call before equals or after is
        // used. Items whose result falls before today's match neither list and are not shown.
        Date today = DateUtils.dateWithoutTime(new Date());
        List<BottomSheetItem> todayBookings = bookings.stream()
                .filter(item -> DateUtils.dateWithoutTime(item.StartDate()).equals(today))
                .collect(Collectors.toList());
        // Expanded mode fills the two lists inside the scroll view; retracted mode shows a single
        // cell.
        if(expandedState){
            bookingsRetractedView.setVisibility(View.GONE);
            // Everything after today goes to the future list with no upper bound; the day count
            // below only sets the label text.
            List<BottomSheetItem> futureBookings = bookings.stream()
                    .filter(item -> DateUtils.dateWithoutTime(item.StartDate()).after(today))
                    .collect(Collectors.toList());
            if(!todayBookings.isEmpty()){
                for(BottomSheetItem booking:todayBookings){
                    BottomSheetWidgetItem cell = createCell(booking);
                    bookingsTodayView.addView(cell);
                }
            }else {
                LinearLayout noItemsView = createNoItemsView("There are no bookings today, sign up for one now!");
                bookingsTodayView.addView(noItemsView);
            }
            int configNumberOfDays = config.getBookingsNumberOfDays();
            // A configured 0 falls back to 7: 0 gives "Next 7 Days", while 14 gives "Next 14
            // Days".
            int numberOfDays = configNumberOfDays == 0 ? 7 : configNumberOfDays;
            bookingsFutureLabel.setText("Next " + numberOfDays + " Days");

            if(!futureBookings.isEmpty()){
                for(BottomSheetItem booking:futureBookings){
                    BottomSheetWidgetItem cell = createCell(booking);
                    bookingsFutureView.addView(cell);
                }
            }else {
                LinearLayout noItemsView = createNoItemsView("There are no bookings, sign up for one now!");
                bookingsFutureView.addView(noItemsView);
            }

            bookingsScrollView.setVisibility(View.VISIBLE);
        }else {
            bookingsScrollView.setVisibility(View.GONE);
            // The retracted holder is cleared here, not above, because only this branch refills
            // it.
            bookingsRetractedView.removeAllViews();

            // The first of today's bookings in config order is shown; later bookings for today are
            // skipped in this mode.
            BottomSheetItem coolestBooking = todayBookings.size() > 0 ?
                    todayBookings.get(0) : null;
            if (coolestBooking != null) {
                BottomSheetWidgetItem cell = createCell(coolestBooking);
                // The single cell drops its separator and is stretched to the full width of the
                // holder.
                cell.getSeparator().setVisibility(View.GONE);
                cell.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                bookingsRetractedView.addView(cell);
            } else {
                LinearLayout noItemsView = createNoItemsView("There are no bookings today, sign up for one now!");
                bookingsRetractedView.addView(noItemsView);
            }

            bookingsRetractedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same flow as setUpBookings for event-type items, except that a non-empty future list also
     * ends with a "View All Events" button unless the events tab is hidden.
     */
    private void setUpEvents(){
        bookingsRetractedView.setVisibility(View.GONE);
        bookingsScrollView.setVisibility(View.GONE);

        eventsTodayView.removeAllViews();
        eventsFutureView.removeAllViews();

        List<BottomSheetItem> events = config.getBottomSheetItems().stream()
                .filter(item -> BottomSheetItemType.BottomSheetItemTypeEvent.equals(item.BottomSheetItemType()))
                .collect(Collectors.toList());
        Date today = DateUtils.dateWithoutTime(new Date());
        List<BottomSheetItem> todayEvents = events.stream()
                .filter(item -> DateUtils.dateWithoutTime(item.StartDate()).equals(today))
                .collect(Collectors.toList());
        // As with bookings, expanded mode builds the today and future lists, and retracted mode
        // shows only the first event for today.
        if(expandedState){
            eventsRetractedView.setVisibility(View.GONE);
            List<BottomSheetItem> futureEvents = events.stream()
                    .filter(item -> DateUtils.dateWithoutTime(item.StartDate()).after(today))
                    .collect(Collectors.toList());
            if(!todayEvents.isEmpty()){
                for(BottomSheetItem event:todayEvents){
                    BottomSheetWidgetItem cell = createCell(event);
                    eventsTodayView.addView(cell);
                }
            }else {
                LinearLayout noItemsView = createNoItemsView("There are no events today, sign up for one now!");
                eventsTodayView.addView(noItemsView);
            }
            int configNumberOfDays = config.getEventsNumberOfDays();
            int numberOfDays = configNumberOfDays == 0 ? 7 : configNumberOfDays;
            eventsFutureLabel.setText("Next " + numberOfDays + " Days");
            if(!futureEvents.isEmpty()){
                for(BottomSheetItem event:futureEvents){
                    BottomSheetWidgetItem cell = createCell(event);
                    eventsFutureView.addView(cell);
                }

                // Don't add the view all events button if the events tab is hidden
                if(config == null || !config.isHideEventsTab()){
                    // Built while presentedSheet is Events, so the button is 120 dp wide and opens
                    // the event calendar only if an all-events link is set.
                    LinearLayout viewEventsButton = createViewEventsButton("View All Events");
                    eventsFutureView.addView(viewEventsButton);
                }
            }else {
                LinearLayout noItemsView = createNoItemsView("There are no events, sign up for one now!");
                eventsFutureView.addView(noItemsView);
            }

            eventsScrollView.setVisibility(View.VISIBLE);
        }else {
            eventsScrollView.setVisibility(View.GONE);
            eventsRetractedView.removeAllViews();

            // Same selection as for bookings: the first of today's events in config order, or an
            // empty-state view.
            BottomSheetItem coolestEvent = todayEvents.size() > 0 ?
                    todayEvents.get(0) : null;
            if (coolestEvent != null) {
                BottomSheetWidgetItem cell = createCell(coolestEvent);
                cell.getSeparator().setVisibility(View.GONE);
                // Set Layout Params
                cell.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                eventsRetractedView.addView(cell);
            } else {
                LinearLayout noItemsView = createNoItemsView("There are no events today, sign up for one now!");
                eventsRetractedView.addView(noItemsView);
            }

            eventsRetractedView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies config tab visibility and colours after the content is built. Each override applies
     * only to a non-null, non-empty string, and Color.parseColor throws IllegalArgumentException
     * on a malformed one.
     */
    private void setUpStyleOverwrites(){
        if(config != null){

            // Hide the events tab if configured
            if(config.isHideEventsTab()){
                // Only the button is hidden; presentedSheet is not changed here.
                eventsButton.setVisibility(View.GONE);
            }else{
                eventsButton.setVisibility(View.VISIBLE);
            }


            // Change background color
            if(parent != null && parentBackground != null){
                // Recolours the drawable already set on parent, so no new background has to be
                // assigned.
                if(config.getBackgroundColor() != null && !config.getBackgroundColor().isEmpty()){
                    parentBackground.setColor(Color.parseColor(config.getBackgroundColor()));
                }
            }

            // Change font colors
            if(config.getFontColor() != null && !config.getFontColor().isEmpty()){
                if(upcomingLabel != null){
                    upcomingLabel.setTextColor(Color.parseColor(config.getFontColor()));
                }
                if(refreshButton != null){
                    refreshButton.setTextColor(Color.parseColor(config.getFontColor()));
                }
                if(bookingsTodayLabel != null){
                    bookingsTodayLabel.setTextColor(Color.parseColor(config.getFontColor()));
                }
                if(bookingsFutureLabel != null){
                    bookingsFutureLabel.setTextColor(Color.parseColor(config.getFontColor()));
                }
                if(eventsTodayLabel != null){
                    eventsTodayLabel.setTextColor(Color.parseColor(config.getFontColor()));
                }
                if(eventsFutureLabel != null){
                    eventsFutureLabel.setTextColor(Color.parseColor(config.getFontColor()));
                }
            }

            //Change Active Tab Background Color
            boolean changes = false;

            // The tab overrides either recolour the shared drawables or replace the colour
            // strings, and set changes so that the tabs are restyled once at the end.
            String bottomSheetWidgetActiveTabBackground = config.getActiveTabBackgroundColor();
            if (bottomSheetWidgetActiveTabBackground != null && !bottomSheetWidgetActiveTabBackground.isEmpty()) {
                if (selectedButtonBackground != null && !bottomSheetWidgetActiveTabBackground.equalsIgnoreCase(selectedButtonBackground.getColor().toString())) {
                    selectedButtonBackground.setColor(Color.parseColor(bottomSheetWidgetActiveTabBackground));
                    changes = true;
                }
            }

            //Change Active Tab Font Color
            String bottomSheetWidgetActiveTabFont = config.getActiveTabFontColor();
            if (bottomSheetWidgetActiveTabFont != null && !bottomSheetWidgetActiveTabFont.isEmpty()) {
                // Compared case-insensitively with the current string, so "#FFFFFF" against
                // "#ffffff" triggers no restyle.
                if (!bottomSheetWidgetActiveTabFont.equalsIgnoreCase(selectedButtonTextColor)) {
                    selectedButtonTextColor = bottomSheetWidgetActiveTabFont;
                    changes = true;
                }
            }

            // Change Inactive Tab Background Color
            String bottomSheetWidgetInactiveTabBackground = config.getInactiveTabBackgroundColor();
            if (bottomSheetWidgetInactiveTabBackground != null && !bottomSheetWidgetInactiveTabBackground.isEmpty()) {
                if (unselectedButtonBackground != null && !bottomSheetWidgetInactiveTabBackground.equalsIgnoreCase(unselectedButtonBackground.getColor().toString())) {
                    unselectedButtonBackground.setColor(Color.parseColor(bottomSheetWidgetInactiveTabBackground));
                    changes = true;
                }
            }

            // Change Inactive Tab Font Color
            String bottomSheetWidgetInactiveTabFont = config.getInactiveTabFontColor();
            if (bottomSheetWidgetInactiveTabFont != null && !bottomSheetWidgetInactiveTabFont.isEmpty()) {
                // if the inactive tab font color differs from unselectedButtonTextColor, use it
                if (!bottomSheetWidgetInactiveTabFont.equalsIgnoreCase(unselectedButtonTextColor)) {
                    // The inactive font colour also becomes the unselected tab's two-pixel border,
                    // as in initView.
                    unselectedButtonTextColor = bottomSheetWidgetInactiveTabFont;
                    // Set unselectedButtonBackground stroke color
                    if (this.unselectedButtonBackground != null) {
                        this.unselectedButtonBackground.setStroke(2, Color.parseColor(bottomSheetWidgetInactiveTabFont));
                    }
                    changes = true;
                }
            }

            // setUpButtons is needed because the text colour strings are read only when it runs; a
            // recoloured drawable already shows on the tab holding it.
            if (changes) {
                setUpButtons();
            }

        }
    }

    private BottomSheetWidgetItem createCell(BottomSheetItem item) {
        // Each item becomes a new BottomSheetWidgetItem built from the activity and the current
        // config, then filled through initData.
        BottomSheetWidgetItem cellView = new BottomSheetWidgetItem(mActivity, config);
        cellView.initData(item);
        return cellView;
    }

    private TextView createNoItemsLabel(String text) {
        // Create a TextView
        TextView label = new TextView(mActivity);
        label.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        label.setTextColor(Color.parseColor(textColor));
        // Pixel size from a dimension resource; on tablets the next branch replaces it with a
        // value from Utils.dpToPixels.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimension(R.dimen.text_size_14));
        label.setGravity(Gravity.CENTER_HORIZONTAL);

        if(Utils.isTablet()){
            label.setTextSize(Utils.dpToPixels(mActivity, 8f));
        }

        label.setText(text);

        // Overwrite font color if config is not null
        if(config != null){
            // When the config sets a font colour, it replaces the default grey applied above.
            if(config.getFontColor() != null && !config.getFontColor().isEmpty()){
                label.setTextColor(Color.parseColor(config.getFontColor()));
            }
        }

        return label;
    }

    /**
     * Empty-state block with a centred label and, unless the events tab is hidden, a redirect
     * button. On the bookings tab the button reads "View Events" and switches tabs; on the events
     * tab it reads "View All Events".
     */
    private LinearLayout createNoItemsView(String noItemsText) {
        // Create a LinearLayout
        LinearLayout holder = new LinearLayout(mActivity);
        LinearLayout.LayoutParams holderLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        holderLP.setMargins(0, Utils.dpToPixels(mActivity, 5), 0, Utils.dpToPixels(mActivity, 15));
        holder.setLayoutParams(holderLP);
        holder.setOrientation(LinearLayout.VERTICAL);

        // Create the TextView
        TextView noItemsLabel = createNoItemsLabel(noItemsText);
        holder.addView(noItemsLabel);

        // A null config is treated as "tab not hidden", although the content builders only run
        // once config is set.
        if(config == null || !config.isHideEventsTab()){
            String text = "View Events";
            // Create the Button
            if(presentedSheet == PresentedSheet.Events){
                text = "View All Events";
            }
            LinearLayout button = createViewEventsButton(text);
            holder.addView(button);
        }

        return holder;
    }

    /**
     * Builds a rounded redirect button whose width and click action depend on presentedSheet. It
     * is reached only from setUpBookings and setUpEvents, after setUpContent has checked config,
     * so the config dereference below is on non-null data.
     */
    private LinearLayout createViewEventsButton(String text) {
        // Width in dp before conversion: 100 on the bookings tab and 120 on the events tab, both
        // 30 dp tall.
        int buttonWidth = 100;
        if(presentedSheet == PresentedSheet.Events){
            buttonWidth = 120;
        }

        // Create a LinearLayout
        LinearLayout holder = new LinearLayout(mActivity);

        // Set LinearLayout width and height
        LinearLayout.LayoutParams holderLP = new LinearLayout.LayoutParams(
                Utils.dpToPixels(mActivity, buttonWidth),
                Utils.dpToPixels(mActivity, 30));
        holderLP.setMargins(0, Utils.dpToPixels(mActivity, 10), 0, Utils.dpToPixels(mActivity, 10));
        holderLP.gravity = Gravity.CENTER_HORIZONTAL;
        holder.setLayoutParams(holderLP);

        // Default button background
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(buttonCornerRadius);
        shape.setColor(Color.parseColor("#D9AAF9"));
        holder.setBackground(shape);
        holder.setGravity(Gravity.CENTER);

        // Create a text view
        TextView button = new TextView(mActivity);
        button.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimension(R.dimen.text_size_14));
        button.setText(text);

        holder.addView(button);

        // On bookings the button switches to the events tab. On events it navigates only when an
        // all-events link exists; otherwise it gets no click listener.
        if(presentedSheet == PresentedSheet.Bookings){
            holder.setOnClickListener(v -> handleEventsTap());
        }else {
            if(this.config.getAllEventsLink() != null && !this.config.getAllEventsLink().isEmpty()){
                holder.setOnClickListener(v -> goToEventCalendar());
            }
        }
        // Redirect colours from the config replace the default fill and the white text.
        if(config != null){
            // Overwrite background color
            if(config.getRedirectButtonBackgroundColor() != null && !config.getRedirectButtonBackgroundColor().isEmpty()){
                shape.setColor(Color.parseColor(config.getRedirectButtonBackgroundColor()));
            }

            // Overwrite font color
            if(config.getRedirectButtonFontColor() != null && !config.getRedirectButtonFontColor().isEmpty()){
                button.setTextColor(Color.parseColor(config.getRedirectButtonFontColor()));
            }
        }

        return holder;
    }

    /**
     * State flips only when a listener is set, so without one upward flings leave the sheet
     * retracted; the fling handler redraws only after this call.
     */
    private void expandSheet(){
        if(mListener != null){
            expandedState = true;
            mListener.expandBottomSheet();
        }
    }

    /**
     * Counterpart of expandSheet: with no listener, expandedState stays true and the downward
     * fling redraws the expanded lists.
     */
    private void retractSheet(){
        if(mListener != null){
            expandedState = false;
            mListener.retractBottomSheet();
        }
    }

}
