package com.seltetor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.config.MultiAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.utils.TypefaceUtils;
import com.seltetor.utils.Utils;

/**
 * The navigation bar of the multi-property screens: a back button and the screen title.
 */
public class MultiNavigation extends LinearLayout {

    private TextView title;

    public MultiNavigation(Context context) {
        super(context);
        initView(context);
    }

    public MultiNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = Utils.dpToPixels(context, 12);
        setPadding(padding, padding, padding, padding);

        TextView back = new TextView(context);
        back.setText("\u2039");
        back.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        back.setPadding(0, 0, padding, 0);
        back.setContentDescription("Back");
        back.setTextColor(MultiAppConfig.getInstance().colorForKey("title_bar_icons"));
        back.setOnClickListener(v -> {
            Utils.hideSoftInput(v.getContext(), v);
            MainActivity.mainActivityInstance.popBackStack();
        });
        addView(back, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        title.setTextColor(MultiAppConfig.getInstance().colorForKey("title_bar_text"));
        TypefaceUtils.setTypeface(context, title, "fonts/Figtree-SemiBold.ttf");
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setMultiNavigationTitle(String text) {
        title.setText(text);
    }
}
