package com.seltetor.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;
import com.seltetor.models.MenuItem;
import com.seltetor.models.Widgets.QuickLinkItem;
import com.seltetor.models.Widgets.QuickLinksConfig;
import com.seltetor.utils.TypefaceUtils;
import com.seltetor.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The quick-links home widget: a row of round icons with labels; a tap opens the link like a menu item.
 */
public class QuickLinksWidget extends LinearLayout {

    private static final int ICON_SIZE_DP = 56;

    public QuickLinksWidget(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public QuickLinksWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void initData(QuickLinksConfig config) {
        removeAllViews();
        if (config == null || config.getQuickLinkItems() == null) {
            return;
        }
        List<QuickLinkItem> items = new ArrayList<>(config.getQuickLinkItems());
        items.sort(Comparator.comparingInt(QuickLinkItem::getItemOrder));
        for (QuickLinkItem item : items) {
            addView(createItemView(item), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    private LinearLayout createItemView(final QuickLinkItem item) {
        Context context = getContext();
        LinearLayout itemView = new LinearLayout(context);
        itemView.setOrientation(VERTICAL);
        itemView.setGravity(Gravity.CENTER_HORIZONTAL);

        int iconSize = Utils.dpToPixels(context, ICON_SIZE_DP);
        TextView icon = new TextView(context);
        icon.setGravity(Gravity.CENTER);
        icon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        TypefaceUtils.setTypeface(context, icon, "fonts/Streamline.ttf");
        icon.setText(Html.fromHtml(item.getQuickLinkIcon() == null ? "" : item.getQuickLinkIcon()));
        icon.setTextColor(parseColor(item.getQuickLinkIconColor(), Color.WHITE));
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(parseColor(item.getQuickLinkBackgroundColor(), SingleAppConfig.getInstance().colorForKey("common_button_background")));
        icon.setBackground(circle);
        itemView.addView(icon, new LayoutParams(iconSize, iconSize));

        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setText(item.getQuickLinkLabel());
        label.setTextColor(parseColor(item.getQuickLinkLabelColor(), SingleAppConfig.getInstance().colorForKey("body_content")));
        TypefaceUtils.setTypeface(context, label, "fonts/Figtree-Regular.ttf");
        itemView.addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        itemView.setOnClickListener(v -> navigate(item));
        return itemView;
    }

    private void navigate(QuickLinkItem item) {
        String url = item.getQuickLinkUrl();
        if (url == null || url.isEmpty()) {
            return;
        }
        MenuItem menuItem = new MenuItem();
        menuItem.setIsGated(item.isGated() && !item.isOpenInSystemBrowser());
        menuItem.setDelayedTransition(false);
        menuItem.setOpenInSystemBrowser(item.isOpenInSystemBrowser());
        menuItem.setTargetMobileAppComponentTypeId(item.getTargetMobileAppComponentTypeId());
        menuItem.setLabel(item.getQuickLinkLabel());
        menuItem.setIsCustomContent(menuItem.getIsGated());
        if (menuItem.getIsGated() && !url.startsWith("/custom")) {
            menuItem.setCustomContentTargetUrl(url);
        } else {
            menuItem.setLinkTarget(url);
        }
        MainActivity.mainActivityInstance.navigate(menuItem);
    }

    private static int parseColor(String color, int defaultColor) {
        if (color == null || color.isEmpty()) {
            return defaultColor;
        }
        try {
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }
}
