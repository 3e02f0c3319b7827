package com.seltetor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of the listing pages (offers, discounts, events, accommodations) with their header and footer views.
 */
public class PagerListView extends ListView {

    public PagerListView(Context context) {
        super(context);
    }

    public PagerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
