/*
 * Builds a horizontal row of text tabs with an underline beneath the selected one. configureTabs
 * replaces the tab set and creates one equal-width TextView per item, then applies the first
 * selection through a posted call after layout. Taps and selectTab both go through
 * updateSelection, which restyles every tab, moves and resizes the underline, and then reports the
 * choice to the delegate. tabItems and tabButtons are kept index-aligned, so an index names the
 * same tab in both lists.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.GDTabItem;
import com.seltetor.models.GDTabsDelegate;
import com.seltetor.utils.TypefaceUtils;

import java.util.ArrayList;
import java.util.List;

public class GDTabs extends LinearLayout {

    private LinearLayout stackLayout;
    private View underlineView;
    private List<GDTabItem> tabItems = new ArrayList<>();
    private final List<TextView> tabButtons = new ArrayList<>();
    private GDTabsDelegate delegate;
    private String selectedTabFont;
    private String unSelectedTabFont;

    public GDTabs(Context context) {
        super(context);
        init(context);
    }

    public GDTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setDelegate(GDTabsDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Builds the fixed child structure in order: the tab row first, then the underline. Because
     * the outer layout is vertical, the underline falls just below the row.
     */
    private void init(Context context) {

        selectedTabFont = "fonts/Figtree-Bold.ttf";
        unSelectedTabFont = "fonts/Figtree-Regular.ttf";

        setOrientation(LinearLayout.VERTICAL);

        // HStack-like layout
        stackLayout = new LinearLayout(context);
        stackLayout.setOrientation(LinearLayout.HORIZONTAL);

        stackLayout.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        ));

        stackLayout.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("title_bar_background"));

        addView(stackLayout);

        underlineView = new View(context);
        underlineView.setBackgroundColor(SingleAppConfig.getInstance().colorForKey("title_bar_icons"));
        // The underline starts 0 wide and 6 pixels tall; updateSelection gives it a width once a
        // tab has been measured.
        underlineView.setLayoutParams(new LayoutParams(0, 6));
        addView(underlineView);
    }

    /* -------------------------
       CONFIGURE TABS
       ------------------------- */

    public void configureTabs(List<GDTabItem> items) {

        // The caller's list is kept by reference, so later changes to it show up in the items
        // passed to the delegate.
        tabItems = items;
        tabButtons.clear();
        stackLayout.removeAllViews();

        int initialIndex = 0;

        for (int i = 0; i < items.size(); i++) {

            GDTabItem item = items.get(i);

            TextView tab = new TextView(getContext());
            tab.setText(item.getTitle());
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.GRAY);
            tab.setTextSize(17);

            // Width 0 with weight 1 splits the row evenly; for example, three tabs in a 900-pixel
            // row get 300 pixels each.
            LayoutParams params =
                    new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            tab.setLayoutParams(params);

            tab.setPadding(0, 30, 0, 30);

            tab.setTypeface(Typeface.DEFAULT);

            // Copied into an effectively final local so each lambda captures its own position
            // rather than the loop variable.
            int index = i;
            tab.setOnClickListener(v -> tabTapped(index));

            // If several items are marked as the initial selection, the last one wins; if none is,
            // tab 0 is used. An empty list still posts an update for index 0, so callers must pass
            // at least one item.
            if (item.isInitialSelection()) {
                initialIndex = i;
            }

            tabButtons.add(tab);
            stackLayout.addView(tab);
        }

        // Update UI after layout
        final int finalIndex = initialIndex;
        // Deferred with post because getWidth and getLeft return 0 until the new tabs are laid
        // out. Done immediately, the underline would stay zero-wide at the left edge.
        post(() -> updateSelection(finalIndex, false));
    }

    /* -------------------------
       TAP HANDLING
       ------------------------- */

    private void tabTapped(int index) {

        // Tab styling and the underline are updated before the delegate is called. The index
        // always comes from configureTabs' loop, so it is in range.
        updateSelection(index, true);

        if (delegate != null) {
            delegate.onTabSelected(index, tabItems.get(index));
        }
    }

    /* -------------------------
       UPDATE UI
       ------------------------- */

    private void updateSelection(int index, boolean animate) {

        // Update fonts and text colors

        for (int i = 0; i < tabButtons.size(); i++) {

                TextView tab = tabButtons.get(i);

                // Fonts are loaded with the main activity's context, not this view's own context.
                TypefaceUtils.setTypeface(MainActivity.mainActivityInstance,tab,i == index ? selectedTabFont : unSelectedTabFont);

            tab.setTextColor(
                    i == index ?
                            SingleAppConfig.getInstance().colorForKey("title_bar_icons") :
                            Color.GRAY
            );
        }

        // Needs a valid index: selectTab checks the range, while tabTapped relies on the positions
        // captured in configureTabs.
        TextView selectedTab = tabButtons.get(index);

        int tabWidth = selectedTab.getWidth();
        int tabLeft = selectedTab.getLeft();

        // underlineView is a child of GDTabs; position Y is relative to GDTabs.
        // Place underline under the tabs by using stackLayout's bottom.
        underlineView.setY(stackLayout.getBottom() - 6);

        // Only x is animated, over 200 ms, while the width below changes at once. For example,
        // moving from the tab at 0 to the one at 600 slides an already-resized line.
        if (animate) {
            underlineView.animate()
                    .x(tabLeft)
                    .setDuration(200)
                    .start();
        } else {
            underlineView.setX(tabLeft);
        }

        // Resize underline
        ViewGroup.LayoutParams params = underlineView.getLayoutParams();
        // The params are set back on the view so the new width is applied in the next layout.
        params.width = tabWidth;
        underlineView.setLayoutParams(params);
    }

    /* -------------------------
       PROGRAMMATIC SELECTION
       ------------------------- */

    public void selectTab(int index) {
        // Out-of-range indices are ignored without calling the delegate; an index in range behaves
        // exactly like a tap.
        if (index >= 0 && index < tabButtons.size()) {
            updateSelection(index, true);

            if (delegate != null) {
                delegate.onTabSelected(index, tabItems.get(index));
            }
        }
    }
}
