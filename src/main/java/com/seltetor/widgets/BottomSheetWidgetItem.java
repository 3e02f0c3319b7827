/*
 * Builds one row of the bottom sheet. The constructor inflates the row layout and looks up its
 * child views. initData then fills those views from a BottomSheetItem and ends by applying color
 * overrides from the BottomSheetConfig. The overrides read the stored item and replace colors set
 * earlier, so initData must run first. The context passed in must be a MainActivity, which also
 * opens http deep links when the row is tapped.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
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

public class BottomSheetWidgetItem extends ConstraintLayout{
    private LinearLayout statusHolder, iconHolder;
    private TextView statusIcon, statusText, title, date, time, iconText;
    /**
     * Cast from the constructor's context, so any other context type fails with a
     * ClassCastException when the row is built.
     */
    private MainActivity mActivity;
    private ConstraintLayout parent;
    private View separator;
    private BottomSheetItem item;
    private BottomSheetConfig config;

    private String dateMask = "yyyy-MM-dd";
    private String timeMask = "h:mm a";

    /**
     * Set in initView, so it is available once the constructor returns; callers can use it to
     * change the divider under this row.
     */
    public View getSeparator() {
        return separator;
    }

    public BottomSheetWidgetItem(Context pContext, BottomSheetConfig config) {
        super(pContext);

        this.mActivity = (MainActivity) pContext;
        this.config = config;

        initView(pContext);
    }


    private void initView(Context pContext) {
        LayoutInflater lInflater = LayoutInflater.from(pContext);
        // Inflating with attachToRoot true makes the layout a child of this view. The lookup
        // returns its inner root, which later gets the click listener.
        parent = (ConstraintLayout) lInflater.inflate(R.layout.widget_bottom_sheet_item, this, true).findViewById(R.id.bottom_sheet_item_parent);

        iconHolder = (LinearLayout)parent.findViewById(R.id.bottom_sheet_item_icon);
        iconText = (TextView)iconHolder.findViewById(R.id.bottom_sheet_item_icon_text);

        title = (TextView)parent.findViewById(R.id.bottom_sheet_item_title);
        date = (TextView)parent.findViewById(R.id.bottom_sheet_item_date);
        time = (TextView)parent.findViewById(R.id.bottom_sheet_item_time);

        statusHolder = (LinearLayout)parent.findViewById(R.id.bottom_sheet_item_status);
        statusIcon = (TextView)statusHolder.findViewById(R.id.bottom_sheet_item_status_icon);
        statusText = (TextView)statusHolder.findViewById(R.id.bottom_sheet_item_status_text);
        separator = (View)parent.findViewById(R.id.bottom_sheet_item_separator);

    }

    public void initData(BottomSheetItem item) {

        this.item = item;

        // The icon circle is drawn only when the icon and its background color both exist. A
        // corner radius of half of 45dp makes a 45dp-high box fully round. Color.parseColor throws
        // IllegalArgumentException on a string it cannot read.
        if (item.getIcon() != null && item.getIcon().getBackgroundColor() != null) {
            int radius = Utils.dpToPixels(mActivity, 45)/2;
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setCornerRadius(radius);
            gd.setColor(Color.parseColor(item.getIcon().getBackgroundColor()));

            iconHolder.setBackground(gd);
            iconHolder.setVisibility(VISIBLE);

            // fromHtml lets the icon string carry HTML entities or markup instead of plain text.
            iconText.setText(Html.fromHtml(item.getIcon().getIcon()));
        }

        title.setText(item.getTitle());
        // Title and time take the shared BottomSheetWidget color here; setUpStyleOverwrites
        // replaces it when the config has a font color.
        title.setTextColor(Color.parseColor(BottomSheetWidget.textColor));

        String sDate = DateUtils.getDateString(item.StartDate(), dateMask);
        // A date range appears only when the end falls on a later calendar day than the start and
        // the item is not a booking. Times are stripped first, so an item that ends later the same
        // day shows one date.
        if (item.getEndDate() != null && (DateUtils.dateWithoutTime(item.EndDate())).after(DateUtils.dateWithoutTime(item.StartDate())) && item.BottomSheetItemType() != BottomSheetItemType.BottomSheetItemTypeBooking) {
            sDate += " - " + DateUtils.getDateString(item.EndDate(), dateMask);
        }
        date.setText(sDate);

        String sTime = DateUtils.getDateString(item.StartDate(), timeMask);
        // The time range needs only an end date and a non-booking type. A same-day item therefore
        // still shows "start - end" times, while a booking always shows its start time alone.
        if (item.getEndDate() != null && item.BottomSheetItemType() != BottomSheetItemType.BottomSheetItemTypeBooking) {
            sTime += " - " + DateUtils.getDateString(item.EndDate(), timeMask);
        }
        time.setText(sTime);

        time.setTextColor(Color.parseColor(BottomSheetWidget.textColor));

        // The status pill, with 5dp corners, appears only when the status, its icon and its
        // background color are all set.
        if (item.getStatus() != null && item.getStatus().getIcon() != null && item.getStatus().getBackgroundColor() != null) {
            int radius = Utils.dpToPixels(mActivity, 5);
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setCornerRadius(radius);
            gd.setColor(Color.parseColor(item.getStatus().getBackgroundColor()));

            statusHolder.setBackground(gd);

            statusIcon.setText(Html.fromHtml(item.getStatus().getIcon()));
            statusText.setText(item.getStatus().getMessage());

            statusHolder.setVisibility(VISIBLE);
        }

        //Open in webview
        if (item.getDeepLink() != null && item.getDeepLink().startsWith("http")) {
            // Only links starting with "http", which also covers https, make the row clickable.
            // They open as gated custom content through MainActivity.navigate; other rows get no
            // listener.
            parent.setOnClickListener(v -> {

                    MenuItem mItem = new MenuItem();
                    mItem.setIsGated(true);
                    mItem.setDelayedTransition(false);

                    mItem.setIsCustomContent(true);
                    mItem.setCustomContentTargetUrl(item.getDeepLink());

                    mActivity.navigate(mItem);
            });
        }

        // Runs last so its colors win over those set above.
        setUpStyleOverwrites();

    }

    private void setUpStyleOverwrites() {
        // With a null config nothing is overridden, including the icon and status colors, even
        // though those come from the item.
        if (config != null) {

            //Text color
            if (config.getFontColor() != null && !config.getFontColor().isEmpty()) {
                if (title != null) {
                    title.setTextColor(Color.parseColor(config.getFontColor()));
                }

                if (time != null) {
                    time.setTextColor(Color.parseColor(config.getFontColor()));
                }

                if (date != null) {
                    date.setTextColor(Color.parseColor(config.getFontColor()));
                }
            }

            //Icon text color
            if (item.getIcon() != null && item.getIcon().getIconColor() != null && !item.getIcon().getIconColor().isEmpty()) {
                if (iconText != null) {
                    iconText.setTextColor(Color.parseColor(item.getIcon().getIconColor()));
                }
            }

            //Status text color & icon text color
            if (item.getStatus() != null && item.getStatus().getFontColor() != null && !item.getStatus().getFontColor().isEmpty()) {
                if (statusText != null) {
                    statusText.setTextColor(Color.parseColor(item.getStatus().getFontColor()));
                }

                if (statusIcon != null) {
                    statusIcon.setTextColor(Color.parseColor(item.getStatus().getFontColor()));
                }
            }
        }
    }
}
