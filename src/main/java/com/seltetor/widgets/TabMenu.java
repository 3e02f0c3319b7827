/*
 * Builds a horizontal bar of equal-width menu buttons from a menu list fetched through
 * AppComponentsAPI, one inflated item view per entry that passes Utils.filterItem. Each item view
 * takes its colors from SingleAppConfig, and colors on the item itself override them. Items with a
 * positive live tile type then fetch extra data asynchronously and either show a red count badge
 * or replace their icon and label text. The first plain item's measured height is cached so that
 * rewritten live tiles keep the same row height. Clicks are forwarded to the hosting MainActivity,
 * which the code requires as the view's context.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.LiveTileItem;
import com.seltetor.models.MenuItem;
import com.seltetor.sdk.AppComponentsAPI;
import com.seltetor.sdk.DefaultHttpCallback;
import com.seltetor.sdk.ModelResult;
import com.seltetor.utils.GlobalUtils;
import com.seltetor.utils.Utils;

import java.util.List;

public class TabMenu extends LinearLayout {

    /**
     * Container inside the inflated layout that holds one child view per menu item; its child
     * count is how the class tells whether the bar is already filled.
     */
    private LinearLayout toolbar;
    /**
     * List from the most recent successful fetch; it is replaced on each callback.
     */
    private List<MenuItem> items;
    /**
     * Height in pixels of the first item with live tile type 0; it stays 0 until such an item is
     * measured and is then reused to pin the height of rewritten live tiles.
     */
    private int itemHeight;

    public TabMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Inflate the layout.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.widget_tab_menu, this, true);

        toolbar = (LinearLayout) view.findViewById(R.id.main_radio);

        // Loads the items as soon as the view is built, which is why items appear without any
        // caller asking for them.
        getToolbarItems(context, false);
    }

    /**
     * Fetches the menu and rebuilds the bar in the callback; with force false it does nothing once
     * the bar has children, so only force true refreshes a filled bar.
     */
    public void getToolbarItems(final Context context, boolean force) {
        if (toolbar.getChildCount() != 0 && !force) {
            return;
        }

        AppComponentsAPI appComponentsAPI = new AppComponentsAPI(context);
        appComponentsAPI.toolbarItemsWithCache(new DefaultHttpCallback() {
            @Override
            public void onSuccess(ModelResult result) {
                items = result.getList();

                if (items != null) {
                    // Existing children are removed before adding, so a refresh replaces the
                    // buttons rather than appending a second set; a null list leaves the current
                    // buttons in place.
                    if (toolbar.getChildCount() > 0) {
                        toolbar.removeAllViews();
                    }

                    for (MenuItem item : items) {
                        if (!Utils.filterItem(item, context))
                            continue;
                        View view = getMenuItemView(getContext(), item);
                        toolbar.addView(view);
                    }
                }
            }
        });
    }

    private View getMenuItemView(final Context context, final MenuItem item) {
        // Width 0 with weight 1.0 shares the bar's width equally, so four visible items each take
        // a quarter.
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
        LayoutInflater mInflater = LayoutInflater.from(context);
        final View convertView = mInflater.inflate(R.layout.widget_tab_menu_item, null);

        final TextView label = (TextView) convertView.findViewById(R.id.menu_label);
        label.setText(item.getLabel());
        label.setTextColor(SingleAppConfig.getInstance().colorForKey("toolbar_label_text"));

        final GDTextView icon = (GDTextView) convertView.findViewById(R.id.menu_icon);
        icon.setText(Html.fromHtml(item.getIcon()));
        icon.setTextColor(SingleAppConfig.getInstance().colorForKey("toolbar_icon_color"));

        convertView.setOnClickListener(new ToolbarOnClickListener(item));
        convertView.setLayoutParams(params);
        // Config colors are applied first so the item-specific hex colors below can override them.
        convertView.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("toolbar_background"));

        // Only values starting with '#' are applied; any other value keeps the config color set
        // above.
        if (item.getIconColor() != null && item.getIconColor().startsWith("#"))
            icon.setTextColor(Color.parseColor(item.getIconColor()));

        if (item.getLabelColor() != null && item.getLabelColor().startsWith("#"))
            label.setTextColor(Color.parseColor(item.getLabelColor()));

        // Widget layouts get a fixed 10dp top padding while the other paddings are kept.
        if (Utils.isWidgetLayout(context))
            convertView.setPadding(convertView.getPaddingLeft(), Utils.dpToPixels(context, 10f), convertView.getPaddingRight(), convertView.getPaddingBottom());

        // Measures against at most the screen width with unbounded height to get the natural
        // height; once itemHeight is nonzero this is skipped for later items.
        if (item.getLiveTileType() == 0 && itemHeight == 0) {
            convertView.measure(
                    MeasureSpec.makeMeasureSpec(GlobalUtils.screenWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            itemHeight = convertView.getMeasuredHeight();
        }

        if (item.getLiveTileType() > 0) {
            // The context is cast to MainActivity, so this branch needs the view to live in that
            // activity.
            final MainActivity main = (MainActivity) getContext();

            // Disable tapping while live tile data is retrieved
            item.setDisableTap(true);

            AppComponentsAPI appComponentsAPI = new AppComponentsAPI(main);
            appComponentsAPI.liveTileItem(item.getLiveTileType(), new DefaultHttpCallback() {
                @Override
                public void onSuccess(ModelResult result) {
                    LiveTileItem liveTile = (LiveTileItem) result.getObj();

                    if (liveTile != null) {
                        String iconText = liveTile.getIcon();
                        String labelText = liveTile.getLabel();

                        if (iconText != null && !iconText.isEmpty() && labelText != null && !labelText.isEmpty()) {
                            // Both texts must be non-empty before anything is shown; otherwise the
                            // view keeps its original icon and label, though the payload is still
                            // stored below.
                            if (item.getLiveTileType() == 4) {
                                // For this tile type the icon text is a count; show it as a badge unless it is zero.
                                if (!iconText.equalsIgnoreCase("0")) {
                                    final TextView badge = (TextView) convertView.findViewById(R.id.menu_badge);
                                    addBadgeToView(icon, badge, iconText);
                                }
                            } else {
                                icon.setTextSize(main.getResources().getDimensionPixelSize(R.dimen.text_size_10));
                                icon.setText(iconText);
                                label.setText(labelText);

                                // Pins the tile to the cached plain-item height so the new text
                                // does not change the row height; if no plain item was measured
                                // first, itemHeight is 0 and the height is left alone.
                                if (itemHeight > 0) {
                                    LayoutParams layoutParams = (LayoutParams) convertView.getLayoutParams();
                                    layoutParams.height = itemHeight;
                                    convertView.setLayoutParams(layoutParams);
                                }
                            }
                        }

                        // Stores the payload on the menu item whenever a tile object arrives, so
                        // the click path can read it later.
                        item.setTilePayloadJson(liveTile.getLiveTilePayloadJson());
                    }

                    // Enable tapping now that live tile data has been retrieved
                    item.setDisableTap(false);
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    super.onFailure(errorCode, errorMessage);
                    // Enable tapping if live tile data failed to be retrieved
                    item.setDisableTap(false);
                }
            });
        }

        return convertView;
    }

    /**
     * Swaps a filled bar for a single blank item, which at weight 1 spans the whole bar; an empty
     * bar is left untouched.
     */
    public void clearToolbarItems() {
        if (toolbar.getChildCount() > 0) {
            toolbar.removeAllViews();
            MenuItem item = new MenuItem();
            item.setIcon("");
            item.setLabel("");
            View view = getMenuItemView(getContext(), item);
            toolbar.addView(view);
        }
    }

    /**
     * Holds the item this view was built for and opens its link target through MainActivity; items
     * with a null or empty target do nothing on tap.
     */
    class ToolbarOnClickListener implements View.OnClickListener {
        private MenuItem menuItem;

        public ToolbarOnClickListener(MenuItem item) {
            menuItem = item;
        }

        @Override
        public void onClick(View v) {
            if (menuItem.getLinkTarget() != null && !menuItem.getLinkTarget().isEmpty()) {
                ((MainActivity) getContext()).navigate(menuItem);
            }
        }
    }

    /**
     * Turns the badge view into a filled red circle showing the count, centered over the icon.
     */
    private void addBadgeToView(TextView icon, TextView badge, String count) {
        MainActivity activity = (MainActivity) getContext();

        // Make the icon wrap the text so it centers the badge over it
        icon.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        icon.setLayoutParams(icon.getLayoutParams());

        // Make the badge circular relative to the text size
        int textSize = Utils.isTablet() ? 7 : 5;
        // Width and height are set to the same dp value, so the oval background below draws as a
        // circle, for example 19dp by 19dp on a phone.
        int badgeDimension = Utils.isTablet() ? 20 : 19;
        badge.getLayoutParams().width = Utils.dpToPixels(activity, badgeDimension);
        badge.getLayoutParams().height = Utils.dpToPixels(activity, badgeDimension);
        badge.setLayoutParams(badge.getLayoutParams());

        // Setup the badge view
        badge.setText(count);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.dpToPixels(activity, textSize));
        badge.setGravity(Gravity.CENTER);
        badge.setTypeface(Typeface.DEFAULT_BOLD);

        Drawable shape = createBadgeBackground();
        badge.setBackground(shape);
        badge.setVisibility(VISIBLE);
    }

    /**
     * An oval filled with solid red, which becomes a circle on the badge's square bounds.
     */
    private Drawable createBadgeBackground() {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(Color.RED);
        return gradientDrawable;
    }
}
